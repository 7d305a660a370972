package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.api.MailServices

/** Persists the Reading section's toggle straight into the app settings. */
internal suspend fun updateReadingSettings(services: MailServices, v: Boolean) {
    // Copying the current settings means only justifyText changes and every other field keeps its
    // value.
    services.settings.update { it.copy(justifyText = v) }
}
