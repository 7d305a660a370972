package com.zaldera.mail.ui.settings

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Null unless an enclosing composition provides an action.
 */
val LocalOpenSendToPhone = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Value of the `onebmail.dx1` system property, or null when it is unset or blank. */
fun getDx1Shot(): String? =
    System.getProperty("onebmail.dx1")?.takeIf { it.isNotBlank() }

private fun getAppLabel(): String {
    // A missing or unrecognised os.name, including an empty one, falls through to Linux.
    val sys = System.getProperty("os.name").orEmpty().let {
        when {
            it.startsWith("Windows") -> "Windows"
            it.startsWith("Mac") -> "macOS"
            else -> "Linux"
        }
    }
    return "1B Mail 0.1.7 ($sys)"
}
