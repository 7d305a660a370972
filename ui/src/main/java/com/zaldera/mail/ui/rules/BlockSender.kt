/*
 * Adds the given sender to the blocked-sender list held in settings.
 */
package com.zaldera.mail.ui.rules

import com.zaldera.mail.core.api.MailServices

suspend fun blockSender(services: MailServices, sender: String) {
    services.settings.update { it.copy(blockedSenders = it.blockedSenders + sender) }
}
