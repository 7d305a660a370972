package com.zaldera.mail.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.OneBLogo
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentShadow

/** Draws a QR code for [text] inside a shadowed, rounded white box with the logo centered on it. */
@Composable
private fun QrBox(text: String, modifier: Modifier) {
    val colors = OneBTheme.colors
    // Keyed on text, so recomposition reuses the matrix until the text changes.
    val matrix = remember(text) {
        // Width and height 0 make ZXing return one bit per module, and margin 0 drops the quiet
        // zone, so matrix.width is the module count. Empty text makes encode throw.
        QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            0, 0,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.Q,
                EncodeHintType.MARGIN to 0,
            ),
        )
    }
    val qrShadow = OneBElevation.Sh2
    val qrDark = colors.isDark()
    // 180dp minus 10dp padding per side leaves 160dp, the canvas size.
    Box(
        modifier
            .size(180.dp)
            .drawBehind {
                // Radial halo behind the box.
                drawCircle(
                    Brush.radialGradient(
                        listOf(colors.accent.copy(alpha = 0.22f), Color.Transparent),
                    ),
                )
            }
            .fluentShadow(qrShadow, qrDark, 12.dp)
            .background(Color.White, OneBShapes.xxl)
            .padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(160.dp).semantics { contentDescription = "One.B body link QR code" }) {
            val n = matrix.width
            // Float division, so the modules exactly fill the canvas, e.g. 160dp over 25 modules
            // gives 6.4dp cells.
            val cell = size.width / n
            for (y in 0 until n) for (x in 0 until n) {
                if (matrix[x, y]) drawRect(
                    OneBColors.Light.bg,
                    topLeft = Offset(x * cell, y * cell),
                    size = Size(cell, cell),
                )
            }
        }
        // Drawn after the canvas, so it covers the center modules; error correction level Q keeps
        // the code readable with them hidden.
        OneBLogo(size = 32.dp)
    }
}

/** Test hook: pins the send-to-phone state to phase [p]. */
fun SendToPhoneState.setPhaseForTest(p: SendToPhoneState.Phase) = forcePhase(p)
