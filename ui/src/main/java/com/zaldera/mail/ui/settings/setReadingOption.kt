/*
 * Stores options[i] as the mark-read delay, so i must be a valid index into options.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.api.MailServices

suspend fun setReadingOption(services: MailServices, options: List<Int>, i: Int) {
    services.settings.update { it.copy(markReadAfterSeconds = options[i]) }
}
