package com.zaldera.mail.ui.calm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.zaldera.mail.core.api.ScreenedOutTarget
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2a_setup_no_remind
import com.zaldera.mail.ui.resources.pf2a_setup_remind
import org.jetbrains.compose.resources.stringResource

/** The screener picture: a card, a person in a ring, and a check badge. Drawn in logical units of
 *  1/168 of the canvas width, so it scales with the width. */
private fun DrawScope.drawScreenerArt(c: OneBColors) {
    // One logical unit: the art is laid out on a grid 168 units wide.
    val u = size.width / 168f
    // the card behind the person
    drawRoundRect(
        c.accentTint,
        topLeft = Offset(34 * u, 22 * u),
        size = Size(100 * u, 84 * u),
        cornerRadius = CornerRadius(12 * u),
    )
    // the screener mark: a ring around a person
    drawCircle(c.accentText, radius = 15 * u, center = Offset(84 * u, 54 * u), style = Stroke(width = 2.5f * u))
    drawPath(
        Path().apply {
            moveTo(60 * u, 92 * u)
            // Shoulders run from x=60 up to (84, 71) and back down to x=108. That is 24 units each
            // side of x=84, the ring's centre and the card's midline (34 + 100/2).
            cubicTo(63 * u, 79 * u, 73 * u, 71 * u, 84 * u, 71 * u)
            cubicTo(95 * u, 71 * u, 105 * u, 79 * u, 108 * u, 92 * u)
        },
        c.accentText,
        style = Stroke(width = 2.5f * u, cap = StrokeCap.Round),
    )
    // the check badge
    drawCircle(c.bgCard, radius = 13 * u, center = Offset(122 * u, 34 * u))
    // Same centre and radius as the fill above. The fill hides the card corner under the badge
    // (card right edge x=134, badge spans 109–135), so this ring sits on a clean disc.
    drawCircle(c.success, radius = 13 * u, center = Offset(122 * u, 34 * u), style = Stroke(width = 2.5f * u))
    drawPath(
        Path().apply {
            moveTo(116 * u, 34.5f * u)
            // Short leg of the check, 4 units down and right. The round join keeps the corner at
            // this point blunt.
            lineTo(120 * u, 38.5f * u)
            lineTo(127.5f * u, 30.5f * u)
        },
        c.success, style = Stroke(width = 2.5f * u, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/** Setup toggle handlers: each stores the new checked state. */
private fun onWrittenChanged(written: MutableState<Boolean>, checked: Boolean) = setWritten(written, checked)
private fun onRecentChanged(recent: MutableState<Boolean>, checked: Boolean) = setRecent(recent, checked)
private fun onDomainChanged(domain: MutableState<Boolean>, checked: Boolean) = setDomain(domain, checked)

/** Prefixes a domain with "@" for the setup row text. */
private fun domainLabel(domain: String) = "@$domain"

/** The "remind me" options of the setup dialog's menu. Picking a time turns remind-me on with that
 *  time; the last item turns it off. `trailingCheck` marks the active choice. */
@Composable
private fun OneBMenuScope.remindOptionsMenu(remindOn: MutableState<Boolean>, remind: MutableState<String>) {
    // Each time is the format argument and also the stored value. A stored text outside this list
    // checks no time item.
    listOf("08:00", "09:00", "12:00", "17:00").forEach { t ->
        OneBMenuItem(
            text = stringResource(Res.string.pf2a_setup_remind, t),
            trailingCheck = isRemindOn(remindOn) && remindText(remind) == t,
            onClick = { setRemindOn(remindOn, true); setRemindText(remind, t) },
        )
    }
    // Turns remind-me off but leaves the stored time as is.
    OneBMenuItem(
        text = stringResource(Res.string.pf2a_setup_no_remind),
        trailingCheck = !isRemindOn(remindOn),
        onClick = { setRemindOn(remindOn, false) },
    )
}

/** The screened-out target options as `OneBMenuItem`s, one per label; the check marks the active
 *  choice. */
@Composable
private fun OneBMenuScope.targetOptionsMenu(labels: Map<ScreenedOutTarget, String>, target: MutableState<ScreenedOutTarget>) {
    // One item per map entry, in the map's iteration order.
    labels.forEach { (t, label) -> OneBMenuItem(label, trailingCheck = selectedTarget(target) == t, onClick = { setTarget(target, t) }) }
}
