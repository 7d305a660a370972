package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBChevron
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2d_group_due
import com.zaldera.mail.ui.resources.pf2d_group_due_sub
import org.jetbrains.compose.resources.stringResource

/** Short auto text taken from an out-of-office preview ("I'm away until Mon") */
internal fun autoText(preview: String): String {
    val p = preview.trim().removeSuffix(".")
    val m = Regex("(?i)(away|out of (the )?office|back)[^.,;]{0,24}").find(p)?.value
        ?: p.take(28)
    // Keeps only the part before the first whole-word "and", "y", "und", "et" or "e".
    val short = m.split(Regex("(?i)\\s+(and|y|und|et|e)\\s+")).first().trim()
    // An empty or blank preview comes out as an empty string. Only the first character is
    // lowercased.
    return short.replaceFirstChar { it.lowercase() }
}

@Composable
private fun WaitGroupHeader(label: String, expanded: Boolean, onToggle: () -> Unit) {
    val c = OneBTheme.colors
    val ix = rememberSource()
    Row(
        Modifier.fillMaxWidth()
            .height(OneBTheme.density.groupHeight)
            .background(c.bgCard.copy(alpha = 0.94f))
            .fluentClickable(ix, onClick = onToggle)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBChevron(expanded = expanded)
        Spacer(Modifier.width(8.dp))
        OneBText(label, style = OneBTheme.typography.bodyStrong, color = c.text, maxLines = 1)
    }
}

/**
 * Same row as WaitGroupHeader, with a dimmer second label after the title.
 */
@Composable
fun NoReplyHeader(expanded: Boolean, onToggle: () -> Unit) {
    val c = OneBTheme.colors
    val ix = rememberSource()
    Row(
        Modifier.fillMaxWidth()
            .height(OneBTheme.density.groupHeight)
            .background(c.bgCard.copy(alpha = 0.94f))
            .fluentClickable(ix, onClick = onToggle)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBChevron(expanded = expanded)
        Spacer(Modifier.width(8.dp))
        OneBText(stringResource(Res.string.pf2d_group_due), style = OneBTheme.typography.bodyStrong, color = c.text, maxLines = 1)
        Spacer(Modifier.width(12.dp))
        OneBText(stringResource(Res.string.pf2d_group_due_sub), style = OneBTheme.typography.body, color = c.text3, maxLines = 1)
    }
}
