package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.pro.DeviceIdentity
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImapMailSender(
    private val accounts: AccountRepository,
    private val device: DeviceIdentity,
    filesDir: File,
) : MailSender {

    private val repo = DraftFiles(File(filesDir, "drafts"))
    private val drafts = MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())
    private val lock = Mutex()
    private val uploadJobs = ConcurrentHashMap<DraftId, Job>()
    private val sendJobs = ConcurrentHashMap<DraftId, Job>()
    private val loaded = CompletableDeferred<Unit>()

    override suspend fun schedule(draft: Draft, at: Instant, zone: ZoneId): DraftId {
        // Rechaza antes de crear nada.
        loaded.await()
        // Bcc counts too, so a draft with only hidden recipients is accepted.
        val all = draft.to + draft.cc + draft.bcc
        require(all.isNotEmpty()) { "no hay destinatarios" }
        // Addresses are checked after trimming, and the first invalid one throws
        // IllegalArgumentException before anything is saved.
        all.firstOrNull { !EMAIL.matches(it.email.trim()) }
            ?.let { require(false) { "dirección no válida: ${it.email}" } }
        val account = requireNotNull(accounts.account(draft.accountId)) { "cuenta desconocida" }
        val savedDraft = saveDraft(draft)
        val id = savedDraft.id!!
        // Se cancelan la subida y el envío en vuelo de este borrador.
        uploadJobs.remove(id)?.cancel()
        sendJobs.remove(id)?.cancel()
        val identity = account.identities.firstOrNull { it.id == draft.identityId }
            ?: account.defaultIdentity
        val domain = identity.email.substringAfter('@', "localhost")
        lock.withLock {
            // getValue throws if the saved draft is missing from the in-memory map.
            val cur = drafts.value.getValue(id)
            // Se conserva el Message-ID ya asignado; si no hay, se genera uno con el
            // dominio de la identidad.
            val mid = cur.outbox?.messageId ?: (UUID.randomUUID().toString() + "@" + domain)
            val updated = cur.copy(
                outbox = OutboxState("scheduled", at.toEpochMilli(), 0, null, zone.id, true,
                    mid, device.id),
            )
            drafts.update { it + (id to updated) }
            // Writing inside the lock keeps the file in step with the map when two calls change
            // the same draft.
            withContext(Dispatchers.IO) { repo.save(updated) }
        }
        publishOutbox()
        scheduleUpload(id, immediately = true)
        startSending(id)
        return id
    }

    override suspend fun reschedule(id: DraftId, at: Instant) {
        loaded.await()
        // Only the send job is cancelled here; the upload is scheduled again at once below.
        sendJobs.remove(id)?.cancel()
        setOutbox(id) { d -> rescheduleUpdate(at, d) }
        scheduleUpload(id, true)
        startSending(id)
    }
}
