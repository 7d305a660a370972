/*
 * Carries theme values down the UI tree through static composition locals, and builds the Inter
 * font family from bundled resources. Changing a provided value recomposes everything beneath its
 * provider.
 */
package com.zaldera.mail.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.zaldera.mail.designsystem.resources.Res
import com.zaldera.mail.designsystem.resources.inter_bold
import com.zaldera.mail.designsystem.resources.inter_medium
import com.zaldera.mail.designsystem.resources.inter_regular
import com.zaldera.mail.designsystem.resources.inter_semibold
import org.jetbrains.compose.resources.Font

/**
 * Falls back to the light palette when no provider exists.
 */
val LocalOneBColors = staticCompositionLocalOf { OneBColors.Light }
/**
 * Has no fallback: reading it without a provider throws IllegalStateException, so a provider must
 * wrap any composable that reads it.
 */
public val LocalOneBTypography =
  staticCompositionLocalOf<OneBTypography> { error("OneBTheme no está aplicado") }
public val LocalOneBDensity = staticCompositionLocalOf { OneBDensity.Normal }
public val LocalOneBMotion = staticCompositionLocalOf { OneBMotion() }
/**
 * Black and the default text style apply when nothing is provided.
 */
public val LocalContentColor = staticCompositionLocalOf { Color.Black }
public val LocalTextStyle = staticCompositionLocalOf { TextStyle.Default }

/**
 * Composable because each resource Font is loaded inside composition.
 */
@Composable
public fun interFontFamily(): FontFamily =
  FontFamily(
    Font(Res.font.inter_regular, weight = FontWeight.Normal),
    Font(Res.font.inter_medium, weight = FontWeight.Medium),
    Font(Res.font.inter_semibold, weight = FontWeight.SemiBold),
    Font(Res.font.inter_bold, weight = FontWeight.Bold),
  )
