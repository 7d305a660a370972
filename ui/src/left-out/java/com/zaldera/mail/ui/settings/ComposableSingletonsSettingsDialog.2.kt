/*
 * Keeps one reusable composable lambda that renders ProNavBadge with no arguments.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsDialog {
    internal val lambda1384272934: @Composable () -> Unit = {
        ProNavBadge()
    }
}
