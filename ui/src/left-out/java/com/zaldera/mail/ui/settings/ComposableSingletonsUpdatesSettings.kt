/*
 * Holds one composable lambda with an empty body, so invoking it renders nothing.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.runtime.Composable

internal object ComposableSingletonsUpdatesSettings {
    internal val lambda404241673: @Composable () -> Unit = {
    }
}
