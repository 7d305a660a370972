package com.zaldera.mail.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont

object OneBTheme {
    /**
     * Read from the nearest composition local provider, so a subtree can override it.
     */
    val colors: OneBColors
        @Composable
        @ReadOnlyComposable
        get() = LocalOneBColors.current

    val typography: OneBTypography
        @Composable
        @ReadOnlyComposable
        get() = LocalOneBTypography.current

    val density: OneBDensity
        @Composable
        @ReadOnlyComposable
        get() = LocalOneBDensity.current

    val motion: OneBMotion
        @Composable
        @ReadOnlyComposable
        get() = LocalOneBMotion.current

    /**
     * shapes and spacing return fixed objects, not composition locals, so no subtree can override
     * them.
     */
    val shapes: OneBShapes get() = OneBShapes

    val spacing: OneBSpacing get() = OneBSpacing
}

@Composable
fun OneBTheme(
    dark: Boolean,
    density: OneBDensity = OneBDensity.Normal,
    reducedMotion: Boolean = false,
    fontFamily: FontFamily? = null,
    content: @Composable () -> Unit,
) {
    // Same theme, using the default palette.
    OneBTheme(
        dark = dark,
        density = density,
        reducedMotion = reducedMotion,
        fontFamily = fontFamily,
        palette = OneBPalette.Default,
        content = content,
    )
}

@Composable
fun OneBTheme(
    dark: Boolean,
    density: OneBDensity = OneBDensity.Normal,
    reducedMotion: Boolean = false,
    fontFamily: FontFamily? = null,
    palette: OneBPalette,
    content: @Composable () -> Unit,
) {
    val motion = remember(reducedMotion) { OneBMotion(reducedMotion) }
    // 0 is light and 1 is dark, so switching dark fades over motion.slow instead of jumping.
    val t by animateFloatAsState(
        targetValue = if (dark) 1f else 0f,
        animationSpec = tween(motion.slow, easing = OneBMotion.EasyEase),
        label = "theme",
    )
    // Blends the palette's light and dark colors by t; t = 0.5 lands halfway between them.
    val target = OneBColors.lerp(palette.light, palette.dark, t)
    // Colors last shown, recorded after each successful composition; on a palette
    // change they are the starting point of a cross-fade.
    val shown = remember { arrayOfNulls<OneBColors>(1) }
    // Read once per palette: the colors on screen when the palette changed. shown is a plain
    // array, so writing it does not trigger recomposition.
    val colors = remember(palette) { shown[0] }
    // With reduced motion, or nothing shown yet, the new palette applies at once.
    val progress = remember(palette) { Animatable(if (colors == null || reducedMotion) 1f else 0f) }
    LaunchedEffect(palette) {
        // Restarts on each palette change. When progress already starts at 1, there is nothing to
        // animate.
        progress.animateTo(1f, tween(motion.slow, easing = OneBMotion.EasyEase))
    }
    val animated = if (colors == null || progress.value >= 1f) {
        target
    } else {
        // Cross-fades from the old colors toward the moving target; progress 0.25 is a quarter of
        // the way.
        OneBColors.lerp(colors, target, progress.value)
    }
    // Runs only after composition succeeds, so an abandoned composition never becomes the start of
    // the next fade.
    SideEffect { shown[0] = animated }

    // Body family: the platform's resolved text face, Inter when none; a custom fontFamily wins.
    val neutralFamily = fontFamily ?: platformFontFamily()
    // Display family: the platform's resolved display face, else the body face;
    // SemiBold where Segoe is resolved, Bold otherwise.
    val displayFamily = fontFamily ?: platformDisplayFontFamily()
    val displayWeight = if (fontFamily == null && PlatformFonts.resolved.segoe) {
        FontWeight.SemiBold
    } else {
        FontWeight.Bold
    }
    val typography = remember(neutralFamily, displayFamily) {
        OneBTypography.create(
            neutralFamily,
            displayWeight,
            displayFamily,
            PlatformFonts.monoFamily,
        )
    }
    CompositionLocalProvider(
        LocalOneBColors provides animated,
        LocalOneBTypography provides typography,
        LocalOneBDensity provides density,
        LocalOneBMotion provides motion,
        // Content color and default text style follow the theme's text color.
        LocalContentColor provides animated.text,
        LocalTextStyle provides typography.body.copy(color = animated.text),
        // Selection handles and highlight from the accent colors.
        LocalTextSelectionColors provides TextSelectionColors(
            handleColor = animated.accent,
            backgroundColor = animated.accentTint2,
        ),
        content = content,
    )
}

// Body font family: the platform's resolved text face, else Inter.
@Composable
fun platformFontFamily(): FontFamily {
    val resolved = PlatformFonts.resolved
    return if (resolved.text != null) {
        // Remembered so each recomposition returns the same FontFamily instance, which keeps
        // typography's remember keys unchanged.
        remember(resolved) { systemFamily(resolved.text) }
    } else {
        interFontFamily()
    }
}

@Composable
fun platformDisplayFontFamily(): FontFamily {
    val resolved = PlatformFonts.resolved
    return if (resolved.display != null) {
        remember(resolved) { systemFamily(resolved.display) }
    } else {
        // Falls back to the body face.
        platformFontFamily()
    }
}

// One system font name registered at four weights.
private fun systemFamily(name: String): FontFamily = FontFamily(
    SystemFont(name, FontWeight.Normal),
    SystemFont(name, FontWeight.Medium),
    SystemFont(name, FontWeight.SemiBold),
    SystemFont(name, FontWeight.Bold),
)
