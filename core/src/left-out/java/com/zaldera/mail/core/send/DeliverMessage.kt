/*
 * Sends the composed message through the SMTP transport when invoked, suspending until sendMessage
 * returns or throws.
 */
package com.zaldera.mail.core.send

import com.fsck.k9.mail.transport.smtp.SmtpTransport

/** Delivers [ComposedMessage.message] over [transport]. */
internal class DeliverMessage(
    private val transport: SmtpTransport,
    private val composed: ComposedMessage,
) {
    suspend operator fun invoke() {
        transport.sendMessage(composed.message)
    }
}
