/*
 * Renders small mock previews of what each Pro feature adds, for an upsell screen.
 * CalmUpsellPreview picks rows by ProFeature inside one rounded, bordered column. Each row goes
 * through UpsellLine, which highlights only the row flagged first. UpsellIconLine puts an accent
 * icon and one-line caption into such a row. Pill draws the yes/no chips used by the screener
 * rows.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2_fu_choose
import com.zaldera.mail.ui.resources.pf2_fu_in_days
import com.zaldera.mail.ui.resources.pf2_in_a_row
import com.zaldera.mail.ui.resources.pf2_no
import com.zaldera.mail.ui.resources.pf2_pile_aside
import com.zaldera.mail.ui.resources.pf2_pile_later
import com.zaldera.mail.ui.resources.pf2_ups_scr_ex1
import com.zaldera.mail.ui.resources.pf2_ups_scr_ex2
import com.zaldera.mail.ui.resources.pf2_yes

import java.time.format.TextStyle
import java.util.Locale

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** Green used for the filled "yes" pill. */
@Composable fun yesGreen(): Color = OneBTheme.colors.success

/**
 * A small mock of one concrete thing each Pro feature adds, shown on the upsell screen.
 */
@Composable
fun CalmUpsellPreview(feature: ProFeature) {
    val c = OneBTheme.colors
    val typo = OneBTheme.typography
    Column(
        Modifier.fillMaxWidth()
            .background(c.bgSubtle, OneBShapes.l)
            .border(1.dp, c.strokeSubtle, OneBShapes.l)
            .padding(6.dp),
    ) {
        // Any feature without a branch falls to the empty else branch, which leaves the framed
        // column empty apart from its 6dp padding.
        when (feature) {
            ProFeature.SCREENER -> {
                // Index 0 marks the highlighted row. Each resolved sender string feeds both the
                // avatar and the displayed name.
                listOf(Res.string.pf2_ups_scr_ex1, Res.string.pf2_ups_scr_ex2).forEachIndexed { i, sender ->
                    val s = stringResource(sender)
                    UpsellLine(c, first = i == 0) {
                        OneBAvatar(s, 22.dp)
                        Spacer(Modifier.width(8.dp))
                        // weight(1f) gives the name all width not taken by the pills, keeping both
                        // pills at the row's end; maxLines = 1 keeps the row at its fixed 32dp
                        // height.
                        OneBText(s, Modifier.weight(1f), typo.caption, c.text, maxLines = 1)
                        Pill(stringResource(Res.string.pf2_yes), filled = true, icon = FluentIcons.checkmark)
                        Spacer(Modifier.width(4.dp))
                        Pill(stringResource(Res.string.pf2_no), filled = false)
                    }
                }
            }
            ProFeature.TRAYS -> {
                // Builds one row per Tray entry, in declaration order. Only the first entry gets
                // the card highlight.
                Tray.entries.forEachIndexed { i, t ->
                    UpsellIconLine(c, typo, first = i == 0, icon = Trays.icon(t), text = stringResource(Trays.label(t)))
                }
            }
            ProFeature.PILES -> {
                UpsellIconLine(c, typo, first = true, icon = CalmIcons.ReplyLater, text = stringResource(Res.string.pf2_pile_later))
                UpsellIconLine(c, typo, first = false, icon = CalmIcons.Aside, text = stringResource(Res.string.pf2_pile_aside))
                UpsellIconLine(c, typo, first = false, icon = CalmIcons.InARow, text = stringResource(Res.string.pf2_in_a_row))
            }
            ProFeature.FOLLOW_UP -> {
                val services = LocalServices.current
                // Today comes from the services clock in that clock's own zone, so the weekdays
                // below follow whatever clock the services provide.
                val today = services.clock.instant().atZone(services.clock.zone).toLocalDate()
                // Show the +2/+3-day examples prefixed by their upcoming weekday.
                listOf(2, 3).forEachIndexed { i, days ->
                    val day = today.plusDays(days.toLong()).dayOfWeek
                        .getDisplayName(TextStyle.SHORT, Locale.getDefault())
                        .replaceFirstChar { it.titlecase() }
                    // days selects the plural form and is also the first format argument, followed
                    // by the weekday-and-time string. For example, with today a Monday and days =
                    // 2, the second argument is the short localized name for Wednesday, first
                    // letter titlecased, followed by " 09:00". The time is always 09:00.
                    UpsellIconLine(
                        c, typo, first = i == 0, icon = CalmIcons.Bell,
                        text = pluralStringResource(Res.plurals.pf2_fu_in_days, days, days, "$day 09:00"),
                    )
                }
                // The closing row offers picking a time and is never highlighted.
                UpsellIconLine(c, typo, first = false, icon = CalmIcons.Bell, text = stringResource(Res.string.pf2_fu_choose))
            }
            else -> {}
        }
    }
}

/** A bordered/filled pill used in upsell rows (the green "yes" / muted "no"). */
@Composable
fun Pill(text: String, filled: Boolean, icon: androidx.compose.ui.graphics.vector.ImageVector? = null) {
    val c = OneBTheme.colors
    // The chip is a fixed 20dp tall. A filled chip gets the yesGreen background; otherwise it gets
    // only a c.stroke border with a transparent inside.
    Row(
        Modifier.height(20.dp)
            .then(if (filled) Modifier.background(yesGreen(), OneBShapes.control)
                  else Modifier.border(1.dp, c.stroke, OneBShapes.control))
            .padding(horizontal = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The icon has no content description. It is white on the green fill and c.text2 on
            // the outlined chip, matching the text colour below.
            OneBIcon(icon, null, size = 11.dp, tint = if (filled) Color.White else c.text2)
            Spacer(Modifier.width(3.dp))
        }
        OneBText(text, style = OneBTheme.typography.captionSmall.copy(fontWeight = FontWeight.SemiBold),
            color = if (filled) Color.White else c.text2, maxLines = 1)
    }
}

/**
 * Only the first row gets the bgCard background and border; later rows add no modifier there.
 * Background and border come before padding, so the 10dp inset falls inside the drawn shape.
 */
@Composable private fun UpsellLine(c: OneBColors, first: Boolean, content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(32.dp)
            .then(if (first) Modifier.background(c.bgCard, OneBShapes.control).border(1.dp, c.strokeSubtle, OneBShapes.control) else Modifier)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

@Composable private fun UpsellIconLine(
    c: OneBColors, typo: com.zaldera.mail.designsystem.OneBTypography,
    first: Boolean, icon: androidx.compose.ui.graphics.vector.ImageVector, text: String,
) {
    UpsellLine(c, first) {
        OneBIcon(icon, null, size = 14.dp, tint = c.accentText)
        Spacer(Modifier.width(8.dp))
        // The text colour follows the same first flag, so the highlighted row reads in c.text and
        // the others in the dimmer c.text2.
        OneBText(text, style = typo.caption, color = if (first) c.text else c.text2, maxLines = 1)
    }
}
