/*
 * Forwards a sync request to the sync component of the given mail services.
 */
package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.MailServices

/**
 * User-initiated sync.
 */
internal suspend fun syncNow(services: MailServices) {
    services.sync.syncNow()
}
