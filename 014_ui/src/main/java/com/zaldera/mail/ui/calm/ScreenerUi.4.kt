package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2a_and_more
import com.zaldera.mail.ui.resources.pf2a_review
import com.zaldera.mail.ui.resources.pf2a_strip_sub
import com.zaldera.mail.ui.resources.pf2a_strip_title
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Renders nothing unless the screener is on and at least one sender is waiting.
 */
@Composable
fun ScreenerStrip(state: MainState) {
    if (!screenerOn()) return
    val waiting = screenerWaiting()
    if (waiting.isEmpty()) return
    val colors = OneBTheme.colors
    // A sender without a display name is shown by email address.
    val names = waiting.map { it.name ?: it.email }
    // Up to two names are listed in full. With five waiting, the first two are shown and the
    // plural text is picked and filled with 3.
    val who = when {
        names.size <= 2 -> names.joinToString(", ")
        else -> pluralStringResource(
            Res.plurals.pf2a_and_more,
            names.size - 2,
            names.take(2).joinToString(", "),
            names.size - 2,
        )
    }
    // The count is passed twice: once to choose the plural form and once as the format argument.
    val title = pluralStringResource(Res.plurals.pf2a_strip_title, waiting.size, waiting.size)
    val subTitle = stringResource(Res.string.pf2a_strip_sub, who)
    val reviewTxt = stringResource(Res.string.pf2a_review)
    // Review opens the Screener special view.
    val openScreener = remember(state) { { state.openSpecial(SpecialView.SCREENER) } }
    // The first padding sits outside the tinted background as a margin. The padding after the
    // border insets the content, so reordering the modifiers changes the look.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 2.dp)
            .background(colors.accentTint, OneBShapes.L)
            .border(1.dp, colors.accentStroke, OneBShapes.L)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(36.dp).background(colors.accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            OneBIcon(
                icon = CalmIcons.Screener,
                contentDescription = null,
                size = 20.dp,
                contentColor = colors.onAccent,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weighted column takes the leftover width, keeping the button in view while long text
        // stays on one line.
        Column(modifier = Modifier.weight(1f)) {
            OneBText(
                text = title,
                style = OneBTheme.typography.bodyStrong,
                color = colors.text,
                maxLines = 1,
            )
            OneBText(
                text = subTitle,
                style = OneBTheme.typography.caption,
                color = colors.text2,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(8.dp))
        OneBButton(text = reviewTxt, onClick = openScreener)
    }
}
