package com.zaldera.mail.ui.calm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntOffset

/** Shared UI state for opening the calm screens. */
object CalmUi {
    /** Whether the screener setup screen is open; starts open when onebmail.shotPro is "screener-setup". */
    var setupOpen by mutableStateOf(System.getProperty("onebmail.shotPro") == "screener-setup")
    /** Requests opening the screener screen. */
    var openScreener by mutableStateOf(false)
    /** Where a locked pile hover button asked for the upsell; [CalmHost] shows it, as the row's hover bar goes away under it. */
    var pileUpsellAt by mutableStateOf<IntOffset?>(null)
}
