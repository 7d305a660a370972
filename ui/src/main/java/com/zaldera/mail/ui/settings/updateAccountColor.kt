/*
 * Saves a copy of the account with only its color replaced, through the accounts service.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor

suspend fun updateAccountColor(services: MailServices, a: Account, c: AccountColor) {
    services.accounts.update(a.copy(color = c))
}
