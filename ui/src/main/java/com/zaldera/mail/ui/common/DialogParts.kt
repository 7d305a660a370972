/*
 * Composable building blocks that a dialog stacks top to bottom: a header, a hero card, a capped
 * scrolling list, a status line, a link and a footer, plus two width constants. Each piece reads
 * its colours from OneBTheme.colors when it composes and takes caller content through slot lambdas
 * scoped to RowScope or ColumnScope, so that content can use weight. Most pieces pad 24dp on both
 * sides, which keeps stacked parts aligned to one gutter. FxList and FxLink each remember their
 * own interaction source, so no state is shared and no call order is needed beyond the caller's
 * layout.
 */
package com.zaldera.mail.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.fluentShadow
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource

/**
 * Shared chrome for the settings dialogs: icon-in-circle header, icon hero card, scrollable card-stack, status line, link button and footer.
 */

internal val FxWidth = 640.dp
internal val FxNarrowWidth = 560.dp

/** Icon-in-circle + bold title + optional caption lead, with a `24dp` horizontal gutter. */
@Composable
internal fun FxHeader(icon: ImageVector, title: String, lead: String?, tint: Color, tintBg: Color, modifier: Modifier = Modifier) {
    val colors = OneBTheme.colors
    // There is no bottom padding, so the next part stacked below supplies its own top gap.
    Column(modifier.fillMaxWidth().padding(start = 24.dp, top = 24.dp, end = 24.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Box(Modifier.size(40.dp).background(tintBg, CircleShape), contentAlignment = Alignment.Center) {
                OneBIcon(icon, null, size = 22.dp, tint = tint)
            }
            Spacer(Modifier.width(14.dp))
            // The 6dp top padding moves the title down against the top-aligned 40dp circle, and
            // weight(1f) lets long titles wrap in the width left over.
            OneBText(title, Modifier.weight(1f).padding(top = 6.dp), style = OneBTheme.typography.title3, color = colors.text)
        }
        if (lead != null) {
            Spacer(Modifier.height(6.dp))
            // The 54dp indent is the 40dp circle plus the 14dp spacer, so the caption starts
            // exactly under the title text.
            OneBText(lead, Modifier.padding(start = 54.dp), style = OneBTheme.typography.body, color = colors.text2)
        }
    }
}

/** The accent icon card: an icon tile + optional uppercased [recommended] tag + title + optional subtitle + an [action] at the end. */
@Composable
internal fun FxHero(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    recommended: String?,
    modifier: Modifier = Modifier,
    action: @Composable RowScope.() -> Unit,
) {
    val colors = OneBTheme.colors
    // lerp with 0.09 mixes 9% accent into bgCard, fading to 3%; linearGradient with default
    // offsets runs from the top-left to the bottom-right corner.
    val bg = Brush.linearGradient(listOf(lerp(colors.bgCard, colors.accent, 0.09f), lerp(colors.bgCard, colors.accent, 0.03f)))
    // Modifier order matters: the first padding is an outer margin outside the shadow and fill,
    // while the final padding(18.dp) insets the content inside the border; swapping them would
    // paint the card into the gutter.
    Row(
        modifier.padding(start = 24.dp, top = 18.dp, end = 24.dp)
            .fillMaxWidth()
            .fluentShadow(OneBElevation.Sh2, colors.isDark, 8.dp, 0.4f)
            .background(bg, OneBShapes.xl)
            .border(1.dp, colors.accent.copy(alpha = 0.3f), OneBShapes.xl)
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val iconShape = RoundedCornerShape(14.dp)
        Box(
            Modifier.size(48.dp).fluentShadow(OneBElevation.Sh8, colors.isDark, 14.dp, 0.6f)
                .background(colors.accent, iconShape),
            contentAlignment = Alignment.Center,
        ) { OneBIcon(icon, null, size = 24.dp, tint = Color.White) }
        Spacer(Modifier.width(16.dp))
        // The weighted text column takes all the remaining width, which keeps the action pinned to
        // the trailing edge however long the title is.
        Column(Modifier.weight(1f)) {
            if (recommended != null) {
                Row(Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    OneBIcon(FluentIcons.sparkle, null, size = 12.dp, tint = colors.accentText)
                    Spacer(Modifier.width(4.dp))
                    // Kotlin's uppercase() is locale-invariant, so the tag looks the same whatever
                    // the device language.
                    OneBText(
                        recommended.uppercase(),
                        style = OneBTheme.typography.captionSmall.copy(fontWeight = OneBTheme.typography.strong, letterSpacing = 0.5.sp),
                        color = colors.accentText,
                        maxLines = 1,
                    )
                }
            }
            OneBText(title, style = OneBTheme.typography.subtitle, color = colors.text)
            if (subtitle != null) OneBText(subtitle, Modifier.padding(top = 2.dp), style = OneBTheme.typography.caption, color = colors.text2)
        }
        Spacer(Modifier.width(16.dp))
        action()
    }
}

/** A bordered rounded card with a fixed [header] row over a hairline divider and scrollable [rows], capped at [maxRows] in height. */
@Composable
internal fun FxList(
    modifier: Modifier = Modifier,
    maxRows: Dp = 236.dp,
    header: @Composable RowScope.() -> Unit,
    rows: @Composable ColumnScope.() -> Unit,
) {
    val colors = OneBTheme.colors
    // clip comes after the outer padding and before the border, so the header fill and the rows
    // are cut to the rounded shape and cannot poke past the border's corners.
    Column(modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp).fillMaxWidth().clip(OneBShapes.xl).border(1.dp, colors.strokeSubtle, OneBShapes.xl)) {
        // Neutral header bar (`bgSubtle`).
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp).background(colors.bgSubtle).padding(start = 10.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) { header() }
        // A 1dp filled box acts as the divider between the fixed header and the scrolling area.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.strokeSubtle))
        // The scroll state is remembered, so the position survives recomposition and the scrollbar
        // adapter can read it.
        val scroll = rememberScrollState()
        val listInteraction = rememberSource()
        val isScrollAreaHovered by listInteraction.collectIsHoveredAsState()
        // heightIn only caps the height, so short lists shrink to fit. With the default 236dp,
        // five 40dp rows (200dp) show without scrolling, while seven (280dp) are clipped to 236dp
        // and scroll.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(max = maxRows).hoverable(listInteraction),
            contentAlignment = Alignment.TopStart,
        ) {
            // verticalScroll needs the bounded height from the parent's heightIn to know when the
            // content overflows.
            Column(Modifier.fillMaxWidth().verticalScroll(scroll)) { rows() }
            // Scrollbar overlays the trailing edge; shown while the area is hovered or scrolling.
            Box(Modifier.matchParentSize()) {
                // The overlay Box uses matchParentSize, so it takes the list area's size without
                // affecting how that area is measured. The adapter wraps the same scroll state, so
                // the thumb tracks the content.
                OneBVerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scroll),
                    visible = isScrollAreaHovered || scroll.isScrollInProgress,
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                )
            }
        }
    }
}

/** A result line: a status dot (success when [ok], warning otherwise) + a single-line `caption` message. */
@Composable
internal fun FxStatusLine(text: String, ok: Boolean, modifier: Modifier = Modifier) {
    val colors = OneBTheme.colors
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The 6dp dot is the only thing that shows the ok state, since the message colour is text3
        // either way.
        Box(Modifier.size(6.dp).background(if (ok) colors.success else colors.warning, CircleShape))
        Spacer(Modifier.width(5.dp))
        OneBText(text, style = OneBTheme.typography.caption, color = colors.text3, maxLines = 1)
    }
}

/** An underlined text-button: `text2` at rest, hovering lifts it toward `text`, disabled uses `textDisabled`. */
@Composable
internal fun FxLink(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val colors = OneBTheme.colors
    val interaction = rememberSource()
    // The hover value is used as a lerp fraction, where 0 gives text2 and 1 gives text, so the
    // colour blends between the two.
    val pseudo = rememberInteraction(interaction)
    OneBText(
        text,
        modifier.fluentClickable(interaction, enabled, onClick).padding(vertical = 4.dp),
        style = OneBTheme.typography.caption.copy(textDecoration = TextDecoration.Underline),
        color = if (enabled) lerp(colors.text2, colors.text, pseudo.hover) else colors.textDisabled,
        maxLines = 1,
    )
}

/** The dialog footer: a `24dp` gutter with either a [leading] slot or a [hint] (with an optional [hintIcon]) on the left, then a [buttons] group on the right. */
@Composable
internal fun FxFooter(
    hint: String?,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    hintIcon: ImageVector? = FluentIcons.shieldCheckmarkFilled,
    buttons: @Composable RowScope.() -> Unit,
) {
    val colors = OneBTheme.colors
    Row(
        modifier.fillMaxWidth().padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The branches are checked in order, so the hint is ignored whenever leading is given; if
        // both are null, a weighted spacer still pushes the buttons to the right.
        when {
            // A leading slot takes precedence over the hint.
            leading != null -> Box(Modifier.weight(1f), Alignment.TopStart) { leading() }
            hint != null -> {
                // The shield icon is tinted as success, any other icon as `text3`.
                if (hintIcon != null) {
                    OneBIcon(
                        hintIcon,
                        null,
                        size = 16.dp,
                        tint = if (hintIcon == FluentIcons.shieldCheckmarkFilled) colors.success else colors.text3,
                    )
                    Spacer(Modifier.width(6.dp))
                }
                // There is no maxLines, so a long hint wraps across lines within the weighted
                // width instead of being truncated.
                OneBText(hint, Modifier.weight(1f), style = OneBTheme.typography.caption, color = colors.text3)
            }
            else -> Spacer(Modifier.weight(1f))
        }
        // This 8dp spacer is the minimum gap between the left-hand content and the buttons.
        Spacer(Modifier.width(8.dp))
        // The buttons are laid out in their natural width with 8dp spacing, and the weighted left
        // side gives them a right-aligned position.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { buttons() }
    }
}
