/*
 * Settings controls for the mail theme: an accent swatch, a small layout preview and a
 * reading-font segmented control. Selection and hover are blended as fractions into background
 * colours. Options are not applied directly: each control passes the caller a builder that takes
 * the current AppSettings and ThemePreview and returns a ThemeChange from ThemeChoices.
 */
package com.zaldera.mail.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.ReadingFont
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.core.api.ReadingPanePosition
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.focusRing
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf6_text_sans
import com.zaldera.mail.ui.resources.pf6_text_serif
import org.jetbrains.compose.resources.stringResource

@Composable
private fun RowScope.AccentSwatch(
    label: String,
    on: Boolean,
    tip: String,
    fill: Brush,
    onClick: () -> Unit,
) {
    val colors = OneBTheme.colors
    // Remembered so the interaction state survives recomposition. The same source feeds both
    // focusRing and fluentClickable, so the ring and hover fraction follow this swatch's own
    // input.
    val source = androidx.compose.runtime.remember { MutableInteractionSource() }
    val st = source.oldInteractionFractions()
    val sel = on.toFloat()

    // weight(1f) is only available in RowScope, which is why this is a RowScope extension: sibling
    // swatches split the row width evenly.
    com.zaldera.mail.designsystem.AnimatedTooltipBox(tip, mode = TooltipAnchor.Above, spacing = 4.dp, modifier = Modifier.weight(1f)) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(lerp(lerp(Color.Transparent, colors.bgHover, st.hover), colors.bgSubtle, sel), OneBShapes.L)
                    .focusRing(st, OneBShapes.L)
                    .fluentClickable(source, onClick = onClick)
                    .padding(top = 10.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The colour is read during composition, so the draw lambda below only captures a
            // plain value.
            val ring = colors.text
            // drawBehind comes before background, so the ring is painted first and the circular
            // fill covers it where they overlap.
            Box(
                Modifier
                    .size(36.dp)
                    .drawBehind { drawAccentRing(sel, ring) }
                    .background(fill, CircleShape),
            )
            Spacer(Modifier.height(8.dp))
            OneBText(
                label,
                style =
                    OneBTheme.typography.caption.copy(
                        fontWeight = if (on) OneBTheme.typography.strong else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    ),
                color = if (on) colors.text else colors.text2,
                maxLines = 1,
            )
        }
    }
}

/**
 * Each of these builders fixes one pane position or layout. Its signature matches the builder
 * shape that the controls hand to the caller.
 */
private fun readingLayoutRightPane(pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange = ThemeChoices.pane(ReadingPanePosition.RIGHT, pro, s, p)

private fun readingLayoutBottomPane(pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange = ThemeChoices.pane(ReadingPanePosition.BOTTOM, pro, s, p)

private fun readingLayoutOffPane(pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange = ThemeChoices.pane(ReadingPanePosition.OFF, pro, s, p)

private fun readingLayoutFocus(pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange = ThemeChoices.layout(ReadingLayout.FOCUS, pro, s, p)

private fun readingLayoutTable(pro: Boolean, s: AppSettings, p: ThemePreview): ThemeChange = ThemeChoices.layout(ReadingLayout.TABLE, pro, s, p)

/** A small abstract picture of the given layout. */
@Composable
private fun MiniLayoutPreview(layout: MiniLayout) {
    val colors = OneBTheme.colors
    Canvas(
        Modifier
            .size(width = 68.dp, height = 44.dp),
    ) {
        // Theme colours are resolved outside the draw scope and passed in as values.
        drawMiniLayout(layout, colors.bgCard, colors.stroke, colors.strokeSubtle, colors.accent)
    }
}

/**
 * Maps a segment index straight to ReadingFont.entries. An index outside the enum's range throws.
 */
private fun readingFontChoice(
    i: Int,
    pro: Boolean,
    s: AppSettings,
    p: ThemePreview,
): ThemeChange = ThemeChoices.font(ReadingFont.entries[i], pro, s, p)

@Composable
private fun ReadingFontGroup(
    theme: ResolvedTheme,
    onSelect: ((AppSettings, ThemePreview) -> ThemeChange) -> Unit,
    pro: Boolean,
) {
    val content =
        listOf(stringResource(Res.string.pf6_text_sans), stringResource(Res.string.pf6_text_serif))
    // The selected index is the enum ordinal and the chosen index is turned back into an entry.
    // The order of the labels must therefore match the declaration order of ReadingFont.
    OneBSegmented(content, theme.font.ordinal, { i -> onSelect { s, p -> readingFontChoice(i, pro, s, p) } }, height = 36.dp)
}
