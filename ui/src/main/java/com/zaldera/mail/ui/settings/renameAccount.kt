/*
 * Saves the account with a new display name, with surrounding whitespace trimmed first.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account

suspend fun renameAccount(services: MailServices, a: Account, name: String) {
    services.accounts.update(a.copy(displayName = name.trim()))
}
