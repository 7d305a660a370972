package com.zaldera.mail.ui.common

/**
 * Holder of the app's Pro controller. The desktop app sets it once at start; while it is null
 * the Pro settings section is hidden and [ProGate] keeps every Pro feature locked.
 */
object AppPro {
    @Volatile
    var controller: ProController? = null
}
