/*
 * Builds the accent section of the theme settings: a row of selectable colour swatches, one per
 * OneBAccent entry plus a "system" entry, followed by a two-option tint switch. AccentGroup reads
 * the resolved theme to decide which swatch and which tint cell are marked. It sends every click
 * through the applyTheme callback, using a lambda that changes the settings only when pro is true.
 * AccentSwatch and TintCell are the private building blocks; each animates its selection fraction
 * and presents itself to accessibility as a selected or unselected radio button.
 */
package com.zaldera.mail.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.designsystem.OneBAccent
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBTooltip
import com.zaldera.mail.designsystem.animateFraction
import com.zaldera.mail.designsystem.hover
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf6_accent
import com.zaldera.mail.ui.resources.pf6_accent_berry
import com.zaldera.mail.ui.resources.pf6_accent_blue
import com.zaldera.mail.ui.resources.pf6_accent_ember
import com.zaldera.mail.ui.resources.pf6_accent_graphite
import com.zaldera.mail.ui.resources.pf6_accent_iris
import com.zaldera.mail.ui.resources.pf6_accent_moss
import com.zaldera.mail.ui.resources.pf6_accent_plum
import com.zaldera.mail.ui.resources.pf6_accent_system
import com.zaldera.mail.ui.resources.pf6_accent_system_tip
import com.zaldera.mail.ui.resources.pf6_accent_teal
import com.zaldera.mail.ui.resources.pf6_tint
import com.zaldera.mail.ui.resources.pf6_tint_accent
import com.zaldera.mail.ui.resources.pf6_tint_neutral
import com.zaldera.mail.ui.resources.pf6_tint_sub
import com.zaldera.mail.ui.settings.ToggleRow
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Display names for the swatches. AccentGroup looks them up with getValue, so every OneBAccent
 * entry needs a key here, or composing the row throws NoSuchElementException.
 */
private val accentNames: Map<OneBAccent, StringResource> = mapOf(
    OneBAccent.BLUE to Res.string.pf6_accent_blue,
    OneBAccent.TEAL to Res.string.pf6_accent_teal,
    OneBAccent.MOSS to Res.string.pf6_accent_moss,
    OneBAccent.IRIS to Res.string.pf6_accent_iris,
    OneBAccent.PLUM to Res.string.pf6_accent_plum,
    OneBAccent.BERRY to Res.string.pf6_accent_berry,
    OneBAccent.EMBER to Res.string.pf6_accent_ember,
    OneBAccent.GRAPHITE to Res.string.pf6_accent_graphite,
)

/** The accent picker: a row of colour swatches plus the "tint whole UI" switch. */
@Composable
fun AccentGroup(settings: AppSettings) {
    val pro = rememberThemePro()
    val theme = LocalResolvedTheme.current
    val applyTheme = rememberThemeApply()

    ProTitle(stringResource(Res.string.pf6_accent), pro = pro)
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Swatches appear in enum declaration order. A swatch is marked when its key equals the
        // accent string of the resolved theme.
        OneBAccent.entries.forEach { accent ->
            val accentLabel = stringResource(accentNames.getValue(accent))
            // A two-stop gradient of one colour gives a solid fill while keeping the Brush
            // parameter shared with the sweep-gradient system swatch. The click lambda returns the
            // received settings paired with an updated copy; when pro is false both halves are the
            // same object, so nothing changes. The system swatch below works the same way with the
            // literal "system", and its sweep gradient repeats its first colour at the end so the
            // ring closes without a seam.
            AccentSwatch(
                accentLabel, theme.accent == accent.key, null,
                Brush.linearGradient(listOf(accent.swatch, accent.swatch)),
            ) { applyTheme { s, _ -> s to if (pro) s.copy(accent = accent.key) else s } }
        }
        // "System" accent: follows the system accent colour.
        AccentSwatch(
            stringResource(Res.string.pf6_accent_system), theme.accent == "system",
            stringResource(Res.string.pf6_accent_system_tip),
            Brush.sweepGradient(listOf(
                Color(0xFFE5484D), Color(0xFFF5A524), Color(0xFF30A46C),
                Color(0xFF0091FF), Color(0xFF8E4EC6), Color(0xFFE5484D),
            )),
        ) { applyTheme { s, _ -> s to if (pro) s.copy(accent = "system") else s } }
    }
    // The tint choice sits in the trailing slot of the ToggleRow as a two-cell segmented control.
    // The outer 8dp corners with 2dp padding frame the 7dp corners of the inner cells.
    ToggleRow(FluentIcons.paintBrush, stringResource(Res.string.pf6_tint),
        stringResource(Res.string.pf6_tint_sub)) {
        Row(
            Modifier.clip(RoundedCornerShape(8.dp))
                .border(1.dp, OneBTheme.colors.border, RoundedCornerShape(8.dp)).padding(2.dp),
        ) {
            // A cell is selected when the resolved tintMode matches its string. Clicks follow the
            // same pro-gated pattern as the swatches, writing "accent" or "neutral".
            TintCell(stringResource(Res.string.pf6_tint_accent), theme.tintMode == "accent") {
                applyTheme { s, _ -> s to if (pro) s.copy(tintMode = "accent") else s }
            }
            TintCell(stringResource(Res.string.pf6_tint_neutral), theme.tintMode == "neutral") {
                applyTheme { s, _ -> s to if (pro) s.copy(tintMode = "neutral") else s }
            }
        }
    }
    // Separates this group from whatever follows it in the settings column.
    Spacer(Modifier.height(14.dp))
}

/**
 * Draws one swatch as a RowScope child, so weight(1f) on the tooltip splits the row width equally
 * among all swatches. The tooltip shows tip when one is given, otherwise the label.
 */
@Composable
private fun RowScope.AccentSwatch(
    label: String, on: Boolean, tip: String?, fill: Brush, onClick: () -> Unit,
) {
    val colors = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source)
    // sel animates towards the on state and drives the outline thickness. The checkmark below
    // appears only from the raw on flag, without animation.
    val sel = animateFraction(on, OneBTheme.motion.normal, "accSw")
    OneBTooltip(tip ?: label, Modifier.weight(1f)) {
        val outline = colors.onBackground
        // The clickable and the radio semantics sit on the whole column, so the caption is part of
        // the target. minimumInteractiveComponentSize keeps that target at least the minimum
        // interactive size.
        Column(
            Modifier.fillMaxWidth().minimumInteractiveComponentSize()
                .clickable(source, rememberRipple(), onClick = onClick)
                .semantics { role = Role.RadioButton; selected = on },
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.height(38.dp).fillMaxWidth().hover(st)
                    .drawWithContent {
                        // drawWithContent comes before background in the chain, so drawContent
                        // paints the fill and checkmark first and the outline lands on top. Stroke
                        // width is in pixels: sel 0.5 gives a 1px outline and sel 1 gives 2px, and
                        // the rectangle is skipped entirely at 0.
                        drawContent()
                        if (sel > 0f) drawRect(outline, style = Stroke(width = 2f * sel))
                    }
                    .background(fill).padding(start = 11.dp),
            ) {
                if (on) {
                    // A 16dp disc in the outline colour at the right edge, holding an accept icon
                    // tinted in the background colour.
                    Box(
                        Modifier.align(Alignment.CenterEnd).padding(end = 5.dp).size(16.dp)
                            .clip(CircleShape).background(outline),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(FluentIcons.accept, null, tint = colors.background, modifier = Modifier.size(11.dp))
                    }
                }
            }
            Text(label, color = colors.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}

/**
 * Renders one segment of the tint switch, blending its fill and text colour by hover and selection
 * fractions.
 */
@Composable
private fun RowScope.TintCell(label: String, on: Boolean, onClick: () -> Unit) {
    val motion = OneBTheme.motion
    val surfaceHi = OneBTheme.colors.surfaceHighest
    val onSurface = OneBTheme.colors.onSurface
    val onSurfaceVariant = OneBTheme.colors.onSurfaceVariant
    val source = rememberSource()
    val st = rememberInteraction(source)
    val hf = animateFraction(st.hover, motion.fast, "tintH")
    val sel = animateFraction(on, motion.normal, "tintSel")
    Box(
        Modifier.weight(1f).clip(RoundedCornerShape(7.dp))
            .hover(st).drawBehind {
                // Hover alone reaches at most half strength while selection reaches full. For
                // example, hovering an unselected cell with hf 1 gives fraction 0.5, and a
                // selected cell stays at 1 whether hovered or not. clip comes earlier in the
                // chain, so this fill and the ripple follow the 7dp corners.
                drawRect(lerp(Color.Transparent, surfaceHi, maxOf(sel, hf * 0.5f)))
            }
            .clickable(source, rememberRipple(), onClick = onClick)
            .padding(vertical = 6.dp)
            .semantics { role = Role.RadioButton; selected = on },
        contentAlignment = Alignment.Center,
    ) {
        // The label colour moves from onSurfaceVariant to onSurface as sel goes from 0 to 1, in
        // step with the fill.
        Text(label, color = lerp(onSurfaceVariant, onSurface, sel),
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
