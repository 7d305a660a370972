package com.zaldera.mail.core.api

/** Which style of window controls the integrated header uses. */
public enum class WindowControlsStyle {
    /**
     * Controls drawn in the Windows style.
     */
    WINDOWS,

    /**
     * Controls drawn in the GNOME style.
     */
    GNOME,
}
