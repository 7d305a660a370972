/*
 * Holds ready-made composable lambdas so callers can pass a fixed preview or status as a slot
 * without building a new lambda each time. Each lambda calls MiniPreview, DensityPreview or
 * StatusOk with constant arguments.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.settings_active
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsSettingsSections {

    val miniPreview: @Composable () -> Unit = {
        MiniPreview(
            selected = false,
        )
    }

    val miniPreviewSelected: @Composable () -> Unit = {
        MiniPreview(
            selected = true,
        )
    }

    /**
     * The same unselected preview as miniPreview, but with the alternate flag set.
     */
    val miniPreviewAlternate: @Composable () -> Unit = {
        MiniPreview(
            selected = false,
            alternate = true,
        )
    }

    /**
     * From compact to normal to relaxed, vPad goes 0, 12, 16 dp and hPad goes 14, 20, 27 dp, while
     * the third positional argument falls 6, 4, 3.
     */
    val densityPreviewCompact: @Composable () -> Unit = {
        DensityPreview(
            vPad = 0.dp,
            hPad = 14.dp,
            6,
        )
    }

    val densityPreviewNormal: @Composable () -> Unit = {
        DensityPreview(
            vPad = 12.dp,
            hPad = 20.dp,
            4,
        )
    }

    val densityPreviewRelaxed: @Composable () -> Unit = {
        DensityPreview(
            vPad = 16.dp,
            hPad = 27.dp,
            3,
        )
    }

    /**
     * The text is read through stringResource inside the lambda, so the label follows the current
     * locale.
     */
    val statusActive: @Composable () -> Unit = {
        StatusOk(text = stringResource(Res.string.settings_active))
    }
}
