package com.zaldera.mail.ui.compose

import com.zaldera.mail.core.api.LatePolicy
import com.zaldera.mail.core.api.MailServices

/** Saves whether late sends ask first (true) or are sent right away (false). */
suspend fun updateLatePolicy(services: MailServices, v: Boolean) {
  // Copying the current settings changes only sendLaterLatePolicy; every other setting stays unchanged.
  services.settings.update { it.copy(sendLaterLatePolicy = if (v) LatePolicy.ASK else LatePolicy.SEND) }
}
