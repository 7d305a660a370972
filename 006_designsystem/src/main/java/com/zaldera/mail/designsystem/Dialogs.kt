package com.zaldera.mail.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.zaldera.mail.designsystem.icons.FluentIcons

// ─── Tokens ─────────────────────────────────────────────────────────────────

val LocalOneBDialogTokens: ProvidableCompositionLocal<OneBDialogTokens> = staticCompositionLocalOf {
    // Used when no provider sits above the caller.
    OneBDialogTokens()
}

/**
 * Static local: providing a new value recomposes the whole subtree below, not just the readers,
 * which suits tokens that rarely change.
 */
val LocalOneBToastTokens: ProvidableCompositionLocal<OneBToastTokens> = staticCompositionLocalOf {
    OneBToastTokens()
}

// ─── CompositionLocal: dialog visibility ────────────────────────────────────
// Whether the enclosing dialog is currently visible; defaults to true.

val LocalOneBDialogVisible: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

// ─── Helpers (private) ──────────────────────────────────────────────────────

private fun OneBTone.icon(): ImageVector? = when (this) {
    // Neutral has no icon, so callers must handle null.
    OneBTone.Neutral -> null
    OneBTone.Info -> FluentIcons.info
    OneBTone.Success -> FluentIcons.checkmarkCircleFilled
    OneBTone.Warning -> FluentIcons.warning
    OneBTone.Error -> FluentIcons.errorCircle
}

@Composable
private fun OneBTone.tint(): Color = when (this) {
    // Neutral and Info share the accent colour, matching background().
    OneBTone.Neutral, OneBTone.Info -> OneBTheme.colors.accentText
    OneBTone.Success -> OneBTheme.colors.success
    OneBTone.Warning -> OneBTheme.colors.warning
    OneBTone.Error -> OneBTheme.colors.danger
}

/**
 * Icon tile background tint per tone, taken from [OneBColors.accentTint]
 * / `successTint` / `warningTint` / `dangerTint` of the current scheme.
 *
 * `OneBTone.Neutral` falls back to the quiet accent tint.
 */
@Composable
private fun OneBTone.background(): Color = when (this) {
    OneBTone.Neutral, OneBTone.Info -> OneBTheme.colors.accentTint
    OneBTone.Success -> OneBTheme.colors.successTint
    OneBTone.Warning -> OneBTheme.colors.warningTint
    OneBTone.Error -> OneBTheme.colors.dangerTint
}

/**
 * Draws [shadow] behind the content, using [cornerRadius] for the
 * shadow's shape.
 */
fun Modifier.dialogShadow(shadow: DialogShadow, cornerRadius: Dp): Modifier = this.drawBehind {
    // Passes the raw dp number, not pixels: 12.dp arrives as 12f. Runs in the draw phase, so the
    // shadow is painted beneath the content.
    dialogShadowDraw(cornerRadius.value, shadow, this)
}

/**
 * Read the right shadow for the current theme: the dark variant when
 * [OneBTheme.colors] is dark, otherwise the light one.
 */
@Composable
private fun currentDialogShadow(t: OneBDialogTokens): DialogShadow =
    if (OneBTheme.colors.isDark) t.shadowDark else t.shadowLight
