/*
 * Writes a message into the local store through a MailStoreWriter. Invoke first upserts the
 * summary and threading headers as a one-element list. It then stores the HTML body under the
 * given message id.
 */
package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary

internal class ShowLocallyTransaction(
    private val summary: MessageSummary,
    private val threading: ThreadingHeaders,
    private val mid: MessageId,
    private val html: String,
    private val d: Draft,
) {
    suspend operator fun invoke(store: MailStoreWriter) {
        store.upsertMessages(listOf(MessageRecord(summary, threading)))
        // The body's In-Reply-To and References values come from the draft, not from the threading
        // headers.
        store.putBody(
            MessageBody(
                mid,
                html,
                null,
                inReplyTo = d.inReplyTo,
                references = d.references,
            ),
        )
    }
}
