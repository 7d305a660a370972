/*
 * Renders the recipient rows of a compose form, where each address shows as a removable pill
 * followed by a draft text field. RecipientChips keeps the draft text, a suggestion list, the
 * highlighted suggestion index and a focus flag as remembered state. Each text change restarts a
 * delayed people lookup through services.search.suggestPeople. A separator, Enter or losing focus
 * sends the draft through commit, which parses it with ComposeState.parseRecipients. Choosing a
 * suggestion goes through pick. Both helpers change the caller's SnapshotStateList in place and
 * then call onChanged, so the caller owns the recipient list and is told about edits.
 */
package com.zaldera.mail.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTooltip
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.main.markTextInput
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.cp_external_tip
import com.zaldera.mail.ui.resources.cp_remove
import org.jetbrains.compose.resources.stringResource
import kotlinx.coroutines.delay

/** One compose field line: the content row and a thin divider below it. */
@Composable
fun ComposeFieldRow(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val c = OneBTheme.colors
    Column(modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
        // The 44dp minimum height keeps every row the same height even when its content is
        // shorter, with the content centred vertically at the start.
        Box(
            Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
            contentAlignment = Alignment.CenterStart,
        ) { content() }
        // Bottom divider.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.strokeSubtle))
    }
}

/** A subtle bordered button used as a field-row label. */
@Composable
fun FieldLabelButton(text: String, onClick: () -> Unit) {
    val c = OneBTheme.colors
    val src = rememberSource()
    val st = rememberInteraction(src)
    // The hover amount from rememberInteraction is the lerp fraction, so the fill fades from
    // transparent to bgHover as the pointer hovers.
    Box(
        Modifier.height(28.dp).defaultMinSize(minWidth = 48.dp)
            .background(lerp(Color.Transparent, c.bgHover, st.hover), OneBShapes.control)
            .border(1.dp, c.stroke, OneBShapes.control)
            .fluentClickable(src, onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) { OneBText(text, style = OneBTheme.typography.body, color = c.text2, maxLines = 1) }
}

/** Recipient input: one pill per address, a draft text field that turns separated text into
 *  pills, and a people-suggestion dropdown below. Shared by To/Cc/Bcc. */
@Composable
fun RecipientChips(
    list: SnapshotStateList<Address>,
    isExternal: (Address) -> Boolean,
    onChanged: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = remember { FocusRequester() },
    ariaLabel: String,
) {
    val services = LocalServices.current
    val c = OneBTheme.colors
    var text by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf(listOf<Address>()) }
    // Index into suggestions of the keyboard-highlighted row; it is reset to 0 after every lookup
    // and wraps on arrow keys.
    var selected by remember { mutableIntStateOf(0) }
    // Holds the previous focus state so onFocusChanged can tell a real focus loss from other focus
    // events.
    var focused by remember { mutableStateOf(false) }

    // Debounced people lookup for the current draft, skipping people already added.
    LaunchedEffect(text) {
        val q = text.trim()
        // A blank draft clears suggestions at once, without waiting for the delay.
        if (q.length < 1) { suggestions = emptyList(); return@LaunchedEffect }
        delay(120)
        suggestions = runCatching { services.search.suggestPeople(q, 8) }.getOrDefault(emptyList())
            .filter { sug -> list.none { it.email.equals(sug.email, ignoreCase = true) } }
        selected = 0
    }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        FlowRow(
            Modifier.fillMaxWidth().padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Removing takes out the first entry equal to this address and then notifies the
            // caller.
            for (a in list) PersonChip(a, isExternal(a)) {
                list.remove(a); onChanged()
            }
            BasicTextField(
                value = text,
                onValueChange = {
                    // Any separator flushes the typed text to pills.
                    if (it.any { ch -> ch == ',' || ch == ';' || ch == '\n' }) commit(list, it, onChanged, setDraft = { text = it })
                    else text = it
                },
                modifier = Modifier.widthIn(min = 80.dp).weight(1f)
                    .height(28.dp)
                    .focusRequester(focusRequester)
                    .markTextInput(LocalMainState.current)
                    .onFocusChanged { f ->
                        // Leaving the field commits the draft to pills.
                        if (focused && !f.isFocused) commit(list, text, onChanged, setDraft = { text = it })
                        // The flag is updated only after the check above, because commit must
                        // compare against the old focus state.
                        focused = f.isFocused
                    }
                    .onPreviewKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Branches are tried in order, and returning true consumes the key before
                        // the text field sees it.
                        when {
                            e.key == Key.Backspace && text.isEmpty() -> {
                                // Backspace on an empty draft deletes the last pill. With no pills
                                // the key passes through unhandled.
                                if (list.isNotEmpty()) { list.removeAt(list.lastIndex); onChanged(); true } else false
                            }
                            (e.key == Key.DirectionDown || e.key == Key.DirectionUp) && suggestions.isNotEmpty() -> {
                                // The index wraps in both directions: with 3 suggestions, Down
                                // from 2 gives 0 and Up from 0 gives (0-1+3)%3 = 2.
                                selected = if (e.key == Key.DirectionDown) (selected + 1) % suggestions.size
                                else (selected - 1 + suggestions.size) % suggestions.size; true
                            }
                            e.key == Key.Enter && suggestions.isNotEmpty() -> {
                                // This branch comes before plain-text commit, so Enter picks the
                                // highlighted person whenever suggestions exist. coerceIn keeps
                                // the index in range if the list shrank after selected was set.
                                pick(list, suggestions[selected.coerceIn(0, suggestions.lastIndex)], onChanged, { text = it }, { suggestions = it }); true
                            }
                            e.key == Key.Enter && text.isNotBlank() -> {
                                // Enter with no suggestions parses the typed text into pills, the
                                // same way a separator would.
                                commit(list, text, onChanged, setDraft = { text = it }); true
                            }
                            else -> false
                        }
                    }
                    .semanticsLabel(ariaLabel),
                textStyle = OneBTheme.typography.body.copy(color = c.text),
                singleLine = true,
                cursorBrush = SolidColor(c.text),
                decorationBox = { inner -> Box(Modifier.fillMaxHeight(), contentAlignment = Alignment.CenterStart) { inner() } },
            )
        }

        // Suggestion dropdown; the keyboard-highlighted row shows an enter glyph.
        OneBMenu(
            focused && suggestions.isNotEmpty() && text.isNotBlank(),
            { suggestions = emptyList() },
            MenuAnchor.Below(),
            320.dp,
            false,
        ) {
            // A row reads "Name  <email>" or just the email when there is no name. The trailing
            // glyph marks only the row at the selected index.
            suggestions.forEachIndexed { i, s ->
                OneBMenuItem(
                    text = s.name?.let { n -> "$n  <${s.email}>" } ?: s.email,
                    onClick = { pick(list, s, onChanged, { text = it }, { suggestions = it }) },
                    leading = { OneBAvatar(s.display, 22.dp) },
                    trailingText = if (i == selected) "\u21b5" else null,
                )
            }
        }
    }
}

/**
 * Exposes ariaLabel as the field's content description for accessibility services.
 */
private fun Modifier.semanticsLabel(label: String): Modifier = semantics { contentDescription = label }

/** Turns raw text into pills for new addresses and keeps the unparsed rest as the draft. */
private fun commit(list: SnapshotStateList<Address>, raw: String, onChanged: () -> Unit, setDraft: (String) -> Unit) {
    // parseRecipients splits raw into parsed addresses and the leftover text that did not parse.
    val p = ComposeState.parseRecipients(raw)
    // Parsed addresses are compared case-insensitively against the pills that existed before this
    // call. Two equal addresses within the same raw text are both added.
    p.addresses.filter { a -> list.none { it.email.equals(a.email, true) } }.forEach(list::add)
    setDraft(p.rest)
    // onChanged fires when parsing found any address, even if every one was already a pill. Text
    // with no addresses only updates the draft.
    if (p.addresses.isNotEmpty()) onChanged()
}

/** Adds the picked person as a pill (unless already present) and clears the draft. */
private fun pick(list: SnapshotStateList<Address>, a: Address, onChanged: () -> Unit, setDraft: (String) -> Unit, setSuggestions: (List<Address>) -> Unit) {
    // The draft and suggestions are cleared and onChanged is called even when the person was
    // already a pill and nothing was added.
    if (list.none { it.email.equals(a.email, true) }) list.add(a)
    setDraft(""); setSuggestions(emptyList()); onChanged()
}

/**
 * Draws one address as a pill with avatar, display name and a remove button, wrapped in a tooltip.
 * External addresses use the warning tint instead of hover shading.
 */
@Composable
fun PersonChip(a: Address, external: Boolean, onRemove: () -> Unit) {
    val c = OneBTheme.colors
    val src = rememberSource(); val st = rememberInteraction(src)
    // External people get a warning tint; others darken on hover.
    val bg = if (external) c.warningTint else lerp(c.bgPressed, c.stroke, st.hover)
    // fluentClickable on the pill feeds src, so st.hover follows the pointer; clicking the pill
    // itself runs an empty handler.
    val chip: @Composable () -> Unit = {
        Row(
            Modifier.height(28.dp).background(bg, OneBShapes.pill)
                .fluentClickable(src) {}.padding(start = 2.dp, end = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OneBAvatar(a.display, 24.dp)
            Spacer(Modifier.width(6.dp))
            OneBText(a.display, style = OneBTheme.typography.body, color = c.text, maxLines = 1)
            Spacer(Modifier.width(6.dp))
            // The remove button has its own interaction source, so its hover circle and icon tint
            // change apart from the pill's shading.
            val xs = rememberSource(); val xt = rememberInteraction(xs)
            OneBTooltip(stringResource(Res.string.cp_remove)) {
                Box(
                    Modifier.size(18.dp).background(lerp(Color.Transparent, c.strokeStrong, xt.hover), CircleShape)
                        .fluentClickable(xs, onClick = onRemove),
                    contentAlignment = Alignment.Center,
                ) { OneBIcon(FluentIcons.dismiss, stringResource(Res.string.cp_remove), size = 12.dp, tint = lerp(c.text3, c.text, xt.hover)) }
            }
        }
    }
    // External pills show the external-recipient tip with the email as hint, while other pills
    // show just the email.
    if (external) {
        OneBTooltip(stringResource(Res.string.cp_external_tip), hint = a.email) { chip() }
    } else {
        OneBTooltip(a.email) { chip() }
    }
}
