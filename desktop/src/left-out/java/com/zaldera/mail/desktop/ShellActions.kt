package com.zaldera.mail.desktop

/**
 * Callbacks that the desktop shell integration can trigger.
 */
class ShellActions(
    /** Show the main window. */
    val showWindow: () -> Unit,
    /** Start a new mail. */
    val newMail: () -> Unit,
    /** Request a sync now. */
    val syncNow: () -> Unit,
    /** Quit the app. */
    val quit: () -> Unit,
)
