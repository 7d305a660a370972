package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.MailServices

suspend fun updateSettings(services: MailServices) {
    // The lambda returns a copy of s with count set to 100.
    services.settings.update {s ->
        s.copy(count = 100)
    }
}
