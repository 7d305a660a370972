package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices

/** Removes [t] from the trusted senders in [MailServices.settings]. */
suspend fun removeTrustedSender(services: MailServices, t: String) {
    // Removing a sender that isn't present leaves the collection unchanged.
    services.settings.update { it.copy(trustedSenders = it.trustedSenders - t) }
}
