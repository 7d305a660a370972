package com.zaldera.mail.ui.common

/**
 * Holder of the app's update controller. The desktop app sets it once at start; while it is null
 * the update bar and the updates block in About show nothing.
 */
object AppUpdates {
    @Volatile
    var controller: UpdateController? = null
}
