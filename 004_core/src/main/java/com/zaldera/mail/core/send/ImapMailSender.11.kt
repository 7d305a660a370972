package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.OutboxItem
import com.zaldera.mail.core.model.DraftId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImapMailSender(
    /** Disk persistence for the stored drafts. */
    internal val repo: DraftFiles,
) : MailSender {

    /**
     * SupervisorJob keeps one failing send loop from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val drafts = MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())
    private val lock = Mutex()

    /** Active send job per draft, so a pending send can be cancelled by [cancel]. */
    private val sendJobs = ConcurrentHashMap<DraftId, Job>()

    /** Awaited by [cancel] before it reads [drafts]. */
    private val loaded = CompletableDeferred<Unit>()

    private val _outbox = MutableStateFlow<List<OutboxItem>>(emptyList())
    override val outbox: StateFlow<List<OutboxItem>> = _outbox

    override suspend fun cancel(id: DraftId): Boolean {
        // Waits until the drafts are loaded, so an early cancel does not read an empty map and
        // return false for a queued draft.
        loaded.await()
        val ok = lock.withLock {
            val cur = drafts.value[id] ?: return@withLock false
            val st = cur.outbox ?: return@withLock false
            // Refused once the message is sending, sent or accepted by SMTP, since it may already
            // be delivered.
            if (st.state == "sending" || st.state == "sent" || cur.smtpDone) return@withLock false
            sendJobs.remove(id)?.cancel()
            val cleared = cur.copy(outbox = null, cancelled = true)
            drafts.update { it + (id to cleared) }
            // Saving while holding the lock keeps disk writes in the same order as the in-memory
            // updates.
            withContext(Dispatchers.IO) { repo.save(cleared) }
            true
        }
        // These run only after the lock is released.
        if (ok) { publishOutbox(); scheduleUpload(id) }
        return ok
    }

    /**
     * Starts the send loop for [id] unless one is already active.
     */
    private fun startSending(id: DraftId) {
        // Don't start a second send loop if one is already running for this message.
        val existing = sendJobs[id]
        // A finished job is replaced by a new loop.
        if (existing != null && existing.isActive) return
        sendJobs[id] = scope.launch { sendLoop(id) }
    }

    /** Applies [transform] to the stored copy of [id], persists it to disk and publishes the outbox. */
    private suspend fun setOutbox(id: DraftId, transform: (StoredDraft) -> StoredDraft) {
        val changed = lock.withLock {
            // An unknown id changes nothing, and the outbox is not republished.
            val cur = drafts.value[id] ?: return@withLock false
            val updated = transform(cur)
            drafts.update { it + (id to updated) }
            withContext(Dispatchers.IO) { repo.save(updated) }
            true
        }
        if (changed) publishOutbox()
    }

}
