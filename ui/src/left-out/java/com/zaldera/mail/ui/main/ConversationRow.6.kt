/*
 * Renders the child messages of an expanded conversation inside a collapsible section, followed by
 * a row counting the children that were left out. ThreadKids picks which messages to show and
 * draws each one as a child MessageRow. MoreKidsRow draws the tappable count. Both rows share the
 * same click callback.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.designsystem.OneBCollapsible
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.blend
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.Res
import org.jetbrains.compose.resources.pluralStringResource

@Composable
fun ThreadKids(
    c: Conversation,
    open: Boolean,
    own: Set<String>,
    myName: String?,
    folders: List<Folder>,
    onClick: () -> Unit,
) = OneBCollapsible(open) {
    // Skips the first message and reverses the rest, recomputing only when the message list
    // changes.
    val kids = remember(c.messages) { c.messages.drop(1).reversed() }
    // Number of hidden children. With multi-line density two children stay visible, so 5 messages
    // give 4 kids and more = 2. With single-line density more equals the kid count, so no child
    // rows are drawn. Zero or below means nothing is hidden.
    val more = (c.messages.size - (if (OneBTheme.density.listLines > 1) 3 else 1))
    // kids.size - more always works out to 2 or 0, never negative, so take cannot throw. With
    // fewer kids it takes them all.
    val shown = kids.take(kids.size - more)
    Column(Modifier.fillMaxWidth()) {
        shown.forEachIndexed { i, m ->
            val v = m.toConversation()
            val (mine) = participants(v, own, myName)
            val isLast = i == shown.lastIndex
            // A child is flagged last only when no summary row follows it.
            MessageRow(v, selected = false, vm = null, own = own, myName = myName, folders = folders, onClick = onClick, asChild = true, isLast = isLast && more <= 0)
        }
        if (more > 0) MoreKidsRow(more, onClick)
    }
}

@Composable
private fun MoreKidsRow(more: Int, onClick: () -> Unit) {
    val colors = OneBTheme.colors
    val source = rememberSource()
    val interac = source.rememberInteraction()
    val compact = OneBTheme.density.listLines == 1
    // The outer horizontal padding insets the rounded hover and pressed background. The inner
    // start padding, applied after the clickable, indents the text by 40 dp in compact density and
    // 74 dp otherwise.
    Row(Modifier.fillMaxWidth().height(OneBTheme.density.childHeight)
        .padding(horizontal = 6.dp)
        .background(blend(interac, Color.Transparent, colors.bgHover, colors.bgPressed), OneBShapes.L)
        .fluentClickable(source, onClick = onClick).padding(start = if (compact) 40.dp else 74.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The count is passed both to choose the plural form and as its format argument.
        OneBText(pluralStringResource(Res.plurals.q1_kids_more, more, more), style = OneBTheme.typography.body, color = colors.accentText, maxLines = 1)
    }
}
