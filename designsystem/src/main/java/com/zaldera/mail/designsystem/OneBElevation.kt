package com.zaldera.mail.designsystem

import androidx.compose.ui.unit.dp

/**
 * Elevation levels drawn by [fluentShadow]: a soft ambient layer all round plus a key layer
 * shifted down by half its blur. Dark themes use the stronger alphas.
 */
enum class OneBElevation(val ambient: ShadowLayer, val key: ShadowLayer) {
    Sh2(ShadowLayer(2.dp, 0.dp, 0.12f, 0.24f), ShadowLayer(2.dp, 1.dp, 0.14f, 0.28f)),
    Sh4(ShadowLayer(2.dp, 0.dp, 0.12f, 0.24f), ShadowLayer(4.dp, 2.dp, 0.14f, 0.28f)),
    Sh8(ShadowLayer(2.dp, 0.dp, 0.12f, 0.24f), ShadowLayer(8.dp, 4.dp, 0.14f, 0.28f)),
    Sh28(ShadowLayer(8.dp, 0.dp, 0.12f, 0.24f), ShadowLayer(28.dp, 14.dp, 0.14f, 0.28f)),
    Sh64(ShadowLayer(8.dp, 0.dp, 0.12f, 0.24f), ShadowLayer(64.dp, 32.dp, 0.14f, 0.28f)),
}
