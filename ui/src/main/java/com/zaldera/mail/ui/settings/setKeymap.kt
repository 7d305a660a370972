/*
 * Picks the keymap by its position in Keymap.entries; an out-of-range index throws.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.api.Keymap
import com.zaldera.mail.core.api.MailServices

suspend fun setKeymap(services: MailServices, i: Int) {
    services.settings.update { it.copy(keymap = Keymap.entries[i]) }
}
