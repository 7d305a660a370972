package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.Tray

/**
 * A tray a sender can be moved into.
 * IMPORTANT corresponds to the Focused tab.
 */
enum class TrayChoice {
    IMPORTANT, UPDATES, RECEIPTS, OTHER;

    companion object {
        /**
         * OTHER is never returned here; each Tray value maps to its namesake.
         */
        fun of(tray: Tray): TrayChoice = when (tray) {
            Tray.IMPORTANT -> IMPORTANT
            Tray.UPDATES -> UPDATES
            Tray.RECEIPTS -> RECEIPTS
        }
    }
}
