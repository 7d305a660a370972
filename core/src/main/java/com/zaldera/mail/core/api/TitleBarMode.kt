package com.zaldera.mail.core.api

/** How the window's title bar is drawn. */
public enum class TitleBarMode {
    /** Standard OS title bar. */
    SYSTEM,

    /** Title bar integrated into the app's own header. */
    INTEGRATED,
}
