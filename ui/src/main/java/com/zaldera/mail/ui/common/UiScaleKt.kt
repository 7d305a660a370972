@file:JvmName("UiScaleKt")

package com.zaldera.mail.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Reescribe el `Density` del árbol con el factor de [UiScale.factor]. Con factor 1 no se toca nada.
 */
@Composable
fun ProvideUiScale(zoomPercent: Int, content: @Composable () -> Unit) {
    val factor = UiScale.factor(zoomPercent)
    val base = LocalDensity.current
    // With factor 1 the inherited Density is provided as is.
    // fontScale is kept unchanged. Text still scales, because sp sizes also go through density.
    val scaled = if (factor == 1f) base else Density(base.density * factor, base.fontScale)
    CompositionLocalProvider(LocalDensity provides scaled) {
        content()
    }
}
