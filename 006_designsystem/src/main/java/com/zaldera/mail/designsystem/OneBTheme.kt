package com.zaldera.mail.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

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
