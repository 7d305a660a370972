package com.zaldera.mail.ui.calm

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2a_status
import org.jetbrains.compose.resources.pluralStringResource

// Screener status row: shown only while the screener is on and senders are waiting,
// opens the screener view when tapped.
@Composable
fun ScreenerStatus(state: MainState) {
    if (!screenerOn()) return
    val n = screenerWaiting().size
    // With nobody waiting, nothing is composed at all rather than showing a zero count.
    if (n == 0) return
    val colors = OneBTheme.colors
    val source = rememberSource()
    // Keyed on state, so the same click lambda is reused across recompositions and is rebuilt only
    // when a different MainState instance arrives.
    val onClick = remember(state) { { state.openSpecial(SpecialView.SCREENER) } }
    Row(
        modifier = Modifier.fluentClickable(source, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(
            CalmIcons.Screener,
            null,
            size = 14.dp,
            tint = colors.accentText,
        )
        Spacer(Modifier.width(6.dp))
        // n goes in twice: the first picks the plural form, the second fills the count into the
        // text.
        OneBText(
            pluralStringResource(
                Res.plurals.pf2a_status,
                n,
                n,
            ),
            style =
                OneBTheme.typography.caption,
            color = colors.accentText,
            maxLines = 1,
        )
    }
}
