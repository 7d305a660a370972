/*
 * Makes the same syncNow call as the menu version, but is internal to its module.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailServices

internal suspend fun syncNowFromRibbon(services: MailServices) {
    services.sync.syncNow()
}
