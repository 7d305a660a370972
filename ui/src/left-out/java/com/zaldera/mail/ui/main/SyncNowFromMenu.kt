/*
 * Asks the sync service for an immediate sync and suspends until syncNow returns.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices

suspend fun syncNowFromMenu(services: MailServices) {
    services.sync.syncNow()
}
