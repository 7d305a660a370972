/*
 * Unblocks a sender by rewriting the settings with that sender taken out of the blocked list.
 */
package com.zaldera.mail.ui.rules

import com.zaldera.mail.core.api.MailServices

/** Unblocks [sender]. */
suspend fun removeBlockedSender(services: MailServices, sender: String) {
    // The update lambda derives the new settings from the current ones; subtracting a sender that
    // is not blocked leaves the list unchanged.
    services.settings.update { it.copy(blockedSenders = it.blockedSenders - sender) }
}
