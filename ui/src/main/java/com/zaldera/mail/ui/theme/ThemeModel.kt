package com.zaldera.mail.ui.theme

/** The accent value that selects the system accent. */
const val SYSTEM_ACCENT = "system"
