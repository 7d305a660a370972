package com.zaldera.mail.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Sombra de diálogo: [ring] es el color del anillo de contorno; [layers] son
 * las capas de sombra proyectada.
 */
@Immutable
data class DialogShadow(val ring: Color, val layers: List<ShadowSpec>) {
    /**
     * Colors are ARGB with alpha in the top byte: 0x0D is 13/255 ≈ 0.05 and 0x38 is 56/255 ≈ 0.22.
     * Dark raises alpha (0x4D ≈ 0.30, 0x99 = 0.60).
     */
    companion object {
        /** Variante clara. */
        val Light = DialogShadow(
            ring = Color(0x0D000000), // rgba(0,0,0,0.05)
            layers = listOf(
                ShadowSpec(2.dp, 6.dp, 0.dp, Color(0x0F000000)),        // 0.06
                ShadowSpec(24.dp, 48.dp, (-8).dp, Color(0x380F172A)),   // rgba(15,23,42,0.22)
            ),
        )

        /** Variante oscura. */
        val Dark = DialogShadow(
            ring = Color(0x12FFFFFF), // rgba(255,255,255,0.07)
            layers = listOf(
                ShadowSpec(2.dp, 6.dp, 0.dp, Color(0x4D000000)),        // 0.30
                ShadowSpec(28.dp, 56.dp, (-8).dp, Color(0x99000000)),   // 0.60
            ),
        )
    }
}
