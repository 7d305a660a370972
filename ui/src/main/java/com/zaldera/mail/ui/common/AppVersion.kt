package com.zaldera.mail.ui.common

/**
 * The app's version name.
 */
object AppVersion {
    /**
     * A compile-time constant, so its value is inlined wherever it is read.
     */
    const val name: String = "0.1.7"
}
