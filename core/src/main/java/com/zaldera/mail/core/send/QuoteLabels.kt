package com.zaldera.mail.core.send

import java.time.Clock
import java.time.ZoneId
import java.util.Locale

/**
 * Locale-dependent strings used while assembling a quoted reply/forward. The defaults
 * are English.
 */
data class QuoteLabels(
    val from: String = "From",
    val sent: String = "Sent",
    val to: String = "To",
    val cc: String = "Cc",
    val subject: String = "Subject",
    val forwardedMessage: String = "Forwarded message",
    val replyPrefix: String = "Re: ",
    val forwardPrefix: String = "Fwd: ",
    val locale: Locale = Locale.getDefault(),
    val zone: ZoneId = ZoneId.systemDefault(),
) {
    companion object {
        /** The labels for the current locale, dated in [clock]'s zone. */
        fun forClock(clock: Clock): QuoteLabels = QuoteLabels(locale = Locale.getDefault(), zone = clock.zone)
    }
}
