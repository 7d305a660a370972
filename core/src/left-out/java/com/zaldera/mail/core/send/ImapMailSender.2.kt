/*
 * Keeps each draft's running upload Job and send Job in two maps, so that close can cancel and
 * wait for all work still pending.
 */
package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.model.DraftId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal class ImapMailSender(
    private val imapSessionPool: ImapSessionPool,
    private val database: MailDatabase,
    private val draftRepository: DraftRepository,
    private val outboxRepository: OutboxRepository,
    private val importedAccountRepository: ImportedAccountRepository,
    private val messageBuilder: MessageBuilder,
    private val clock: MessageClock,
    private val scope: CoroutineScope,
    private val operationTimeoutMillis: Long,
) : MailSender {
    private val coroutineTracer = CoroutineTracer("mail-sync")
    /**
     * Concurrent maps keyed by DraftId hold at most one Job per draft each, and close copies both
     * maps' values into a new list before cancelling them.
     */
    private val uploadJobs = ConcurrentHashMap<DraftId, Job>()
    private val sendJobs = ConcurrentHashMap<DraftId, Job>()

    // Cancels every pending upload and send job and waits for each to finish.
    suspend fun close() {
        (uploadJobs.values + sendJobs.values).forEach { job ->
            job.cancelAndJoin()
        }
    }
}
