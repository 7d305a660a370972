/*
 * Asks the sync service held by the given mail services to sync immediately.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices

private suspend fun runSyncNow(services: MailServices) {
    services.sync.syncNow()
}
