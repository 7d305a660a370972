package com.zaldera.mail.ui.common

/**
 * Holder of the send-later wake-up controller. The desktop app sets it once at start; while it is
 * null the send-later menu shows the default note.
 */
object AppSendLater {
    @Volatile
    var controller: SendLaterController? = null
}
