/*
 * Holds the app's text styles as one immutable set, built from font families by a factory. create
 * derives nearly every style through a local helper that pairs a size in sp with a line height in
 * sp, while the title styles use the display family and mono uses its own family. title and
 * display return title3 and title2.
 */
package com.zaldera.mail.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

@Immutable
data class OneBTypography(
    val captionSmall: TextStyle, val caption: TextStyle,
    val body: TextStyle, val bodyStrong: TextStyle,
    val bodyLarge: TextStyle, val bodyMessage: TextStyle,
    val subtitle: TextStyle,
    val title3: TextStyle, val title2: TextStyle, val title1: TextStyle,
    val mono: TextStyle,
    val strong: FontWeight = FontWeight.SemiBold
) {
    // Aliases for title3 and title2
    val title get() = title3
    val display get() = title2

    companion object {
        fun create(
            family: FontFamily,
            strong: FontWeight = FontWeight.SemiBold,
            displayFamily: FontFamily = family,
            monoFamily: FontFamily = FontFamily.Monospace
        ): OneBTypography {
            // Every style, mono included, shares this, so text is centred in its line box and the
            // line height is not trimmed at the first or last line.
            val lh = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None)
            // Weight defaults to Normal, so s(14, 20, strong) gives 14sp text on a 20sp line in
            // the strong weight.
            fun s(size: Int, line: Int, weight: FontWeight = FontWeight.Normal, f: FontFamily = family) =
                TextStyle(fontSize = size.sp, lineHeight = line.sp, fontFamily = f, fontWeight = weight, lineHeightStyle = lh)

            return OneBTypography(
                captionSmall = s(12, 16),
                caption = s(13, 18),
                body = s(14, 20),
                bodyStrong = s(14, 20, strong),
                bodyLarge = s(15, 22),
                bodyMessage = s(15, 23),
                subtitle = s(16, 22, strong),
                title3 = s(20, 28, strong, displayFamily),
                title2 = s(24, 32, strong, displayFamily),
                title1 = s(28, 36, strong, displayFamily).copy(letterSpacing = (-0.3).sp),
                mono = TextStyle(fontSize = 12.5.sp, lineHeight = 19.sp, fontFamily = monoFamily, lineHeightStyle = lh),
                strong = strong
            )
        }
    }
}
