package com.zaldera.mail.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.onClick
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBDialog
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTextField
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.main.markTextInput
import com.zaldera.mail.ui.reader.humanSize
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.done
import com.zaldera.mail.ui.resources.rd_cancel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import org.jetbrains.compose.resources.stringResource

/**
 * The app's own file dialog, shown while [host] holds a request: the native picker couldn't be
 * used, so the request is answered here. Folders open with a double click; Open selects files,
 * Save takes a name, Folder takes the open (or selected) folder.
 */
@Composable
fun InAppFilePicker(host: InAppPickerHost) {
    val pending = host.pending ?: return
    // Everything below starts over for each new request.
    androidx.compose.runtime.key(pending) {
        PickerDialog(pending.request, onDone = { host.finish(it) }, onCancel = { host.finish(null) })
    }
}

@Composable
private fun PickerDialog(request: FileRequest, onDone: (List<Path>) -> Unit, onCancel: () -> Unit) {
    val c = OneBTheme.colors
    val t = OneBTheme.typography
    val save = request.mode == FileRequest.Mode.Save
    val folder = request.mode == FileRequest.Mode.Folder
    val dir = remember {
        mutableStateOf(request.initialDir?.takeIf { Files.isDirectory(it) } ?: Paths.get(System.getProperty("user.home")))
    }
    val selected = remember { mutableStateListOf<Path>() }
    val name = remember { mutableStateOf(request.suggestedName.orEmpty()) }
    // The file a Save would replace, once the user has been told; a second accept replaces it.
    val confirm = remember { mutableStateOf<Path?>(null) }
    // Read again whenever the folder changes; an unreadable folder lists nothing.
    val entries = remember(dir.value) { loadEntries(folder, request, dir).orEmpty() }
    val accept = { pickerDialogAccept(save, onDone, folder, selected, name, dir, confirm) }

    OneBDialog(onCancel, Modifier.width(640.dp)) {
        Column(Modifier.padding(20.dp)) {
            if (request.title.isNotBlank()) {
                OneBText(request.title, style = t.subtitle, color = c.text, maxLines = 1)
                Spacer(Modifier.height(12.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val parent = dir.value.parent
                OneBIconButton(
                    FluentIcons.arrowLeft, parent?.toString(),
                    { if (parent != null) { dir.value = parent; selected.clear(); confirm.value = null } },
                    enabled = parent != null,
                )
                Spacer(Modifier.width(8.dp))
                OneBText(dir.value.toString(), Modifier.weight(1f), style = t.body, color = c.text2, maxLines = 1)
            }
            Spacer(Modifier.height(8.dp))
            val listState = rememberLazyListState()
            Box(
                Modifier.fillMaxWidth().height(320.dp)
                    .background(c.bgSubtle, OneBShapes.l),
            ) {
                LazyColumn(Modifier.fillMaxWidth().padding(4.dp), state = listState) {
                    items(entries, key = { it.path.toString() }) { e ->
                        EntryRow(e, e.path in selected,
                            onClick = {
                                when {
                                    e.dir && folder -> { selected.clear(); selected.add(e.path) }
                                    e.dir -> Unit
                                    save -> { name.value = e.name; confirm.value = null }
                                    else -> if (e.path in selected) selected.remove(e.path) else selected.add(e.path)
                                }
                            },
                            onOpen = {
                                if (e.dir) { dir.value = e.path; selected.clear(); confirm.value = null }
                                else if (!save) { selected.clear(); selected.add(e.path); accept() }
                            },
                        )
                    }
                }
                OneBVerticalScrollbar(rememberScrollbarAdapter(listState), true, Modifier.align(Alignment.CenterEnd))
            }
            if (save) {
                Spacer(Modifier.height(12.dp))
                OneBTextField(
                    name.value, { name.value = it; confirm.value = null },
                    Modifier.fillMaxWidth().markTextInput(LocalMainState.current),
                    leadingIcon = FluentIcons.document,
                )
                // An existing file is named once more before it is replaced.
                confirm.value?.let { target ->
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OneBIcon(FluentIcons.warning, null, size = 16.dp, tint = c.warning)
                        Spacer(Modifier.width(8.dp))
                        OneBText(target.toString(), style = t.caption, color = c.text2, maxLines = 1)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                OneBButton(stringResource(Res.string.rd_cancel), onCancel)
                Spacer(Modifier.width(8.dp))
                OneBButton(
                    stringResource(Res.string.done), accept,
                    style = OneBButtonStyle.Primary,
                    enabled = when {
                        save -> name.value.isNotBlank()
                        folder -> true
                        else -> selected.isNotEmpty()
                    },
                )
            }
        }
    }
}

@Composable
private fun EntryRow(e: Entry, selected: Boolean, onClick: () -> Unit, onOpen: () -> Unit) {
    val c = OneBTheme.colors
    val t = OneBTheme.typography
    Row(
        Modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(if (selected) c.bgSelected else c.bgSubtle, OneBShapes.m)
            .onClick(onDoubleClick = onOpen, onClick = onClick)
            .semantics { contentDescription = e.name }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(if (e.dir) FluentIcons.folderOpen else FluentIcons.document, null, size = 16.dp, tint = c.text2)
        Spacer(Modifier.width(8.dp))
        OneBText(e.name, Modifier.weight(1f), style = t.body, color = c.text, maxLines = 1)
        if (!e.dir) OneBText(humanSize(e.size), style = t.caption, color = c.text3, maxLines = 1)
    }
}

private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp", "svg")

/**
 * The entries of [dir]: folders first, then files, each by name ignoring case. Hidden entries
 * are left out; [folder] lists folders only, [imagesOnly] keeps image files only.
 */
internal fun list(dir: Path, folder: Boolean, imagesOnly: Boolean): List<Entry> =
    dir.listDirectoryEntries()
        .filter { !it.name.startsWith(".") && !Files.isHidden(it) }
        .mapNotNull { p ->
            val isDir = p.isDirectory()
            if (!isDir && (folder || (imagesOnly && p.name.substringAfterLast('.', "").lowercase() !in IMAGE_EXTENSIONS))) {
                return@mapNotNull null
            }
            val attrs = runCatching { Files.readAttributes(p, java.nio.file.attribute.BasicFileAttributes::class.java) }.getOrNull()
            Entry(p, p.name, isDir, if (isDir) 0 else attrs?.size() ?: 0, attrs?.lastModifiedTime()?.toInstant())
        }
        .sortedWith(compareBy<Entry> { !it.dir }.thenBy { it.name.lowercase() })

/**
 * Accept: Save answers the folder and name (asking once before replacing a file), Folder the
 * selected folder or the open one, Open the selected files.
 */
private fun pickerDialogAccept(
    save: Boolean,
    onDone: (List<Path>) -> Unit,
    folder: Boolean,
    selected: SnapshotStateList<Path>,
    nameState: MutableState<String>,
    dirState: MutableState<Path>,
    confirmState: MutableState<Path?>,
) {
    when {
        save -> {
            val name = nameState.value.trim()
            if (name.isEmpty()) return
            val target = dirState.value.resolve(name)
            if (Files.exists(target) && confirmState.value != target) {
                confirmState.value = target
                return
            }
            onDone(listOf(target))
        }
        folder -> onDone(listOf(selected.firstOrNull() ?: dirState.value))
        selected.isNotEmpty() -> onDone(selected.toList())
    }
}
