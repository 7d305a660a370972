/*
 * Records which inbox tab was chosen and which of the listed reasons chose it.
 */
package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.InboxTab

data class Classification(val tab: InboxTab, val reason: Reason) {
    enum class Reason { USER_RULE, REPLY_TO_YOU, KNOWN_CORRESPONDENT, BULK_HEADERS, NO_REPLY_SENDER, DEFAULT, AUTOMATED }
}
