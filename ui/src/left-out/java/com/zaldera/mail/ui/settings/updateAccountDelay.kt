/*
 * Saves a copy of the account with its send delay replaced; a null delay is stored as null.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account

suspend fun updateAccountDelay(services: MailServices, a: Account, d: Int?) {
    services.accounts.update(a.copy(sendDelaySeconds = d))
}
