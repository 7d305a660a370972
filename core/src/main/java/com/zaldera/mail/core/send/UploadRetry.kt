package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.sync.Backoff
import com.zaldera.mail.core.sync.MailErrors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Waits [ImapMailSender.serverDraftDelay] unless [immediately], then uploads the draft,
 * retrying network and authentication failures with [Backoff]. */
internal class UploadRetry(
    private val immediately: Boolean,
    private val sender: ImapMailSender,
    private val id: String,
) {
    suspend operator fun invoke() {
        if (!immediately) delay(sender.serverDraftDelay.toMillis())
        // A fresh Backoff per invocation, so delays grow only across retries of this upload.
        val backoff = Backoff(sender.backoffInitial, sender.backoffMax)
        // Retry only network and authentication failures; give up on anything else.
        while (true) {
            try {
                sender.uploadDraft(DraftId(id))
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other errors end quietly, leaving the draft unuploaded and reporting nothing to
                // the caller.
                when (MailErrors.from(e, null)) {
                    is MailError.Network, is MailError.Authentication ->
                        delay(backoff.next().toMillis())
                    else -> return
                }
            }
        }
    }
}
