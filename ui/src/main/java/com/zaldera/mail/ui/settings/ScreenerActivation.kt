package com.zaldera.mail.ui.settings

/**
 * Shared holder for the callback that requests Screener activation.
 */
object ScreenerActivation {
    /** Null while no callback is installed. */
    @Volatile
    var request: (() -> Unit)? = null
}
