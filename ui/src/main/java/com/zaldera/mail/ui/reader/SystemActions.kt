package com.zaldera.mail.ui.reader

import com.zaldera.mail.ui.common.FilePickers
import com.zaldera.mail.ui.common.FileRequest
import com.zaldera.mail.ui.common.PickerParent
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the reader and the dialogs ask of the desktop: browser, files, clipboard, save dialogs. */
object SystemActions {

    /** Opens [url] in the default browser. A browser that fails to open leaves the click without effect. */
    suspend fun browse(url: String) = withContext(Dispatchers.IO) {
        runCatching {
            val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
            if (desktop?.isSupported(Desktop.Action.BROWSE) == true) desktop.browse(URI(url))
            else launch(url)
        }
    }

    /** Opens [path] with the program the desktop associates with it. */
    suspend fun open(path: Path) = withContext(Dispatchers.IO) {
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        if (desktop?.isSupported(Desktop.Action.OPEN) == true) desktop.open(path.toFile())
        else launch(path.toString())
    }

    fun copyToClipboard(text: String) {
        val selection = StringSelection(text)
        Toolkit.getDefaultToolkit().systemClipboard.setContents(selection, selection)
    }

    /** Asks for a folder; null when the dialog was cancelled. */
    suspend fun chooseDirectory(picker: PickerParent): Path? =
        FilePickers.pick(FileRequest(FileRequest.Mode.Folder, ""), picker)?.firstOrNull()

    /** Copies [src] into [dir] as [name], replacing a file of that name. */
    suspend fun copyInto(dir: Path, src: Path, name: String): Path = withContext(Dispatchers.IO) {
        Files.copy(src, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING)
    }

    /** [name] without path separators and characters file systems refuse; never empty. */
    fun safeName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trimStart('.').ifBlank { "attachment" }

    /** Asks where to save [src] under the suggested [name] and copies it there; null when cancelled. */
    suspend fun saveAs(src: Path, name: String, picker: PickerParent): Path? {
        val target = FilePickers.pick(
            FileRequest(FileRequest.Mode.Save, name, suggestedName = name),
            picker,
        )?.firstOrNull() ?: return null
        return withContext(Dispatchers.IO) {
            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    // Without java.awt.Desktop (most Linux desktops without GNOME libraries) the freedesktop
    // opener does the same.
    private fun launch(target: String) {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        val cmd = when {
            os.contains("win") -> listOf("rundll32", "url.dll,FileProtocolHandler", target)
            os.contains("mac") -> listOf("open", target)
            else -> listOf("xdg-open", target)
        }
        ProcessBuilder(cmd).redirectErrorStream(true).start()
    }
}
