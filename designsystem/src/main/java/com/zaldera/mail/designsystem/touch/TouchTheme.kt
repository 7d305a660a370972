package com.zaldera.mail.designsystem.touch

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import com.zaldera.mail.designsystem.LocalOneBTypography
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBTheme

/** Acceso tipográfico de la capa táctil: `OneBTheme.touch`. */
val LocalOneBTouchType: ProvidableCompositionLocal<OneBTouchType?> = staticCompositionLocalOf { null }

/**
 * Reading this outside OneBTouchTheme fails fast, because the static local defaults to null and
 * there is no fallback type.
 */
val OneBTheme.touch: OneBTouchType
    @Composable @ReadOnlyComposable
    get() = LocalOneBTouchType.current
        ?: error("OneBTouchTheme no está aplicado")

/**
 * Capa táctil. Usa la familia del `LocalOneBTypography` ya provisto
 * (o `FontFamily.Default` si no tiene ninguna).
 */
@Composable
fun OneBTouchTheme(
    content: @Composable () -> Unit,
) {
    // Body text sets the touch family. A null family falls back to FontFamily.Default.
    val family = LocalOneBTypography.current.body.fontFamily ?: FontFamily.Default
    // Keyed on family, so the same instance is kept across recompositions; a new value on a static
    // local would recompose the whole subtree.
    val touchType = remember(family) { OneBTouchType.create(family) }
    CompositionLocalProvider(LocalOneBTouchType provides touchType, content = content)
}

/**
 * Primitivas de movimiento motion-aware. Con `OneBMotion.reduced` devuelven un
 * `snap()` en vez de la animación, de modo que la UI aterriza en el estado
 * final de inmediato con el MISMO flujo de código (sin rama alterna).
 */
fun <T> OneBMotion.spring(
    stiffness: Float = Spring.StiffnessMediumLow,
    damping: Float = Spring.DampingRatioNoBouncy,
): FiniteAnimationSpec<T> =
    if (reduced) snap() else spring(stiffness = stiffness, dampingRatio = damping)

/**
 * When reduced, ms and easing are ignored. Only the library tween takes durationMillis, so the
 * inner call never re-enters this extension.
 */
fun <T> OneBMotion.tween(
    ms: Int,
    easing: Easing = OneBMotion.EasyEase,
): FiniteAnimationSpec<T> =
    if (reduced) snap() else tween(durationMillis = ms, easing = easing)
