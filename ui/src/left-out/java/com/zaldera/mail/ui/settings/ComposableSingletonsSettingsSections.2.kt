/*
 * Holds reusable composable lambdas with fixed arguments: three MiniPreview variants, three
 * DensityPreview variants and a StatusOk label.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.settings_active
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsSettingsSections {
    internal val lambda752276417: @Composable () -> Unit = {
        MiniPreview(false)
    }

    internal val lambda2117469160: @Composable () -> Unit = {
        MiniPreview(true)
    }

    /**
     * Adds a second true argument, unlike the other two MiniPreview lambdas.
     */
    internal val lambda1097956089: @Composable () -> Unit = {
        MiniPreview(false, true)
    }

    /**
     * Across the three DensityPreview lambdas the two dp values rise (0/12/16, 14/20/27) while the
     * count falls (6, 4, 3).
     */
    internal val lambda845948760: @Composable () -> Unit = {
        DensityPreview(0.dp, 14.dp, 6)
    }

    internal val lambda389453295: @Composable () -> Unit = {
        DensityPreview(12.dp, 20.dp, 4)
    }

    internal val lambda1963335536: @Composable () -> Unit = {
        DensityPreview(16.dp, 27.dp, 3)
    }

    /**
     * Looks up settings_active while composing and passes the text to StatusOk.
     */
    internal val lambda1262896038: @Composable () -> Unit = {
        StatusOk(stringResource(Res.string.settings_active))
    }
}
