/*
 * Builds pieces of the theme settings screen: a Pro invite card, canvas drawings of small layout
 * previews, the preview message bar, and the accent controls. Accent and tint controls build
 * functions from (AppSettings, ThemePreview) to ThemeChange and pass them on.
 * rememberThemeApplyAction hands such a function to themeApplyCoroutine. The reader and list
 * drawings each paint the shared rounded block first, then draw bars on top of it.
 */
package com.zaldera.mail.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.designsystem.OneBAccent
import com.zaldera.mail.designsystem.OneBMessageBarButton
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_ups_see
import com.zaldera.mail.ui.resources.pf6_back_blue
import com.zaldera.mail.ui.resources.pf6_ups_text
import com.zaldera.mail.ui.settings.ProInviteCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun ThemeInvite() {
    // The invite card is shown only when rememberThemePro() returns false.
    if (!rememberThemePro()) ProInviteCard(stringResource(Res.string.pf6_ups_text))
}

/**
 * The rounded block of a mini-layout preview at (x, y) size (bw x bh), offset by [pad].
 */
private fun DrawScope.drawMiniLayoutBlock(
    pad: Float, r: CornerRadius,
    x: Float, y: Float, bw: Float, bh: Float, card: Color
) {
    // Only the position gets pad added, so callers give x and y relative to the padded area, and
    // the size is used as given.
    drawRoundRect(card, Offset(pad + x, pad + y), Size(bw, bh), r)
}

/**
 * The reader block: rounded card, a centred-or-left subject bar, and a few text-line bars.
 */
private fun DrawScope.drawMiniLayoutReader(
    pad: Float, d: Float,
    x: Float, y: Float, bw: Float, bh: Float,
    centered: Boolean, accent: Color, r: CornerRadius, line: Color, card: Color
) {
    // The card is drawn first so the subject bar and text lines paint over it.
    drawMiniLayoutBlock(pad, r, x, y, bw, bh, card)
    // Centre the subject and text lines when centered; otherwise keep them flush left.
    val sw = if (centered) bw * 0.5f else bw * 0.7f
    // For example, with bw = 100: centred gives sw = 50 and sx = pad + x + 25, with a 34-wide
    // subject bar at pad + x + 33. Flush left gives sw = 70, and both the lines and a 40-wide
    // subject bar start 6d in.
    val sx = pad + x + if (centered) (bw - sw) / 2 else 6 * d
    drawRect(
        accent,
        Offset(pad + x + if (centered) (bw - bw * 0.34f) / 2 else sx, pad + y + 7 * d),
        Size(if (centered) bw * 0.34f else bw * 0.4f, 3 * d)
    )
    var ty = pad + y + 16 * d
    // A line is drawn only if its bottom stays above a 4d bottom margin. For example, with d = 1
    // and bh = 40, lines start at 16 and 25; the line at 34 would end at 36, which is not below
    // 36, so it is skipped.
    while (ty + 2 * d < pad + y + bh - 4 * d) {
        drawRect(
            line,
            Offset(sx, ty),
            Size(sw, 2 * d)
        )
        ty += 9 * d
    }
}

/**
 * The list block: rounded panel with optional subject-row stripes (drawn only when [rows]).
 */
private fun DrawScope.drawMiniLayoutList(
    pad: Float, d: Float,
    x: Float, y: Float, bw: Float, bh: Float,
    rows: Boolean, stripe: Color, r: CornerRadius, card: Color
) {
    drawMiniLayoutBlock(pad, r, x, y, bw, bh, card)
    if (rows) {
        // Thin full-width stripes stand in for subject rows.
        var ry = pad + y + 6 * d
        // Stripes start 6d down and repeat every 7d while they end above the block bottom. With d
        // = 1 and bh = 20, stripes are drawn at 6 and 13 only. They span the full width and ignore
        // the corner radius.
        while (ry + d < pad + y + bh) {
            drawRect(stripe, Offset(pad + x, ry), Size(bw, d))
            ry += 7 * d
        }
    }
}

private fun rememberThemeApplyAction(
    scope: CoroutineScope,
    services: MailServices,
    change: (AppSettings, ThemePreview) -> ThemeChange
) {
    // Launches themeApplyCoroutine in the given scope and returns without waiting for the change
    // to be applied.
    scope.launch { themeApplyCoroutine(services, change) }
}

@Composable
private fun RowScope.themePreviewBarContent(openPro: (() -> Unit)?) {
    // The Pro button shows only when an open action is given.
    if (openPro != null) {
        OneBMessageBarButton(stringResource(Res.string.pf1_ups_see), openPro)
        Spacer(Modifier.width(8.dp))
    }
    OneBMessageBarButton(stringResource(Res.string.pf6_back_blue)) {
        // Back ends the preview by passing ThemeChoices.endPreview() to ThemeSession.setPreview.
        ThemeSession.setPreview(ThemeChoices.endPreview())
    }
}

/**
 * Fixing the accent and the pro flag gives a change function that is evaluated later against the
 * current settings and preview; only accent.key is passed on.
 */
private val accentChange: (OneBAccent, Boolean) -> (AppSettings, ThemePreview) -> ThemeChange =
    { accent, pro -> { s, p -> ThemeChoices.accent(accent.key, pro, s, p) } }

private val systemAccentChange: (Boolean) -> (AppSettings, ThemePreview) -> ThemeChange =
    { pro -> { s, p -> ThemeChoices.accent("system", pro, s, p) } }

@Composable
private fun accentGroupSwitch(
    theme: ResolvedTheme,
    applyChange: ((AppSettings, ThemePreview) -> ThemeChange) -> Unit,
    pro: Boolean
) {
    // The switch state comes from theme.accentTint; each toggle passes its new value t into a tint
    // change.
    OneBSwitch(theme.accentTint) { t ->
        applyChange { s, p -> ThemeChoices.tint(t, pro, s, p) }
    }
}

private fun DrawScope.swatchRing(sel: Float, ring: Color) {
    // Selection ring, drawn once the selection is visible.
    if (sel > 0.01f) {
        // sel serves as the ring's alpha. The ring's radius is 3dp beyond half the smaller side,
        // so it sits outside the swatch.
        drawCircle(ring.copy(alpha = sel), size.minDimension / 2 + 3.dp.toPx(),
            style = Stroke(width = 2.dp.toPx()))
    }
}
