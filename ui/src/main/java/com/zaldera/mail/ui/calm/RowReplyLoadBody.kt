package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.MessageSummary
import kotlinx.coroutines.flow.first

/** On-demand load of the original message body when it isn't synced locally. */
internal suspend fun rowReplyLoadBody(services: MailServices, incoming: MessageSummary) {
    if (services.store.body(incoming.id).first() == null) {
        // Fetch only when the stored body is missing; a failed fetch is silently dropped.
        runCatching { services.sync.loadBody(incoming.id) }
    }
}
