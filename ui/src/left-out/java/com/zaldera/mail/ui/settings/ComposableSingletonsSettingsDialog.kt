/*
 * Holds one shared composable lambda that calls ProNavBadge with no arguments.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsDialog {

    val proNavBadge: @Composable () -> Unit = {
        ProNavBadge()
    }
}
