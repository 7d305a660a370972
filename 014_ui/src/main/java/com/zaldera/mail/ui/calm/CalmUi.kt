package com.zaldera.mail.ui.calm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shared UI state for opening the calm screens. */
object CalmUi {
    /** Whether the screener setup screen is open; starts open when onebmail.shotPro is "screener-setup". */
    var setupOpen by mutableStateOf(System.getProperty("onebmail.shotPro") == "screener-setup")
    /** Requests opening the screener screen. */
    var openScreener by mutableStateOf(false)
}
