/*
 * Hands the ribbon's sync request straight to the sync service's syncNow.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices

internal suspend fun syncNowFromRibbon(services: MailServices) {
    services.sync.syncNow()
}
