package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.OutboxItem
import com.zaldera.mail.core.model.DraftId
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImapMailSender(
    private val accounts: AccountRepository,
    private val persistentDir: Path,
    private val protocols: ProtocolFactory,
    private val clock: Clock = Clock.systemUTC(),
    private val schedulers: SendSchedulers = SendSchedulers(
        outbox = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO),
        ui = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO),
    ),
    private val connector: SessionConnector = SessionConnector(accounts, protocols),
    private val transport: MailTransport = SocketEngine,
    private val keep: Keep = Keep { m -> android.util.Log.i("relmed", m) },
    private val cancelGrace: Duration = Duration.ofSeconds(5),
    private val uploadDebounce: Duration = Duration.ofSeconds(5),
) : MailSender {

    private val repo = DraftFiles(keep)
    private val drafts = kotlinx.coroutines.flow.MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())
    private val outboxFlow = kotlinx.coroutines.flow.MutableStateFlow<List<OutboxItem>>(emptyList())
    // Serializes the drafts update and its disk write so concurrent sends don't interleave.
    private val lock = Mutex()

    // job de subida pendiente por borrador; enviar lo cancela.
    private val uploadJobs = java.util.concurrent.ConcurrentHashMap<DraftId, kotlinx.coroutines.Job>()

    // carga inicial: send espera a que termine antes de leer `drafts`.
    private val loaded = CompletableDeferred<Unit>()

    override suspend fun send(draft: Draft, sendAt: Instant?): OutboxItem {
        loaded.await()
        // Validación antes de encolar: que el llamador vea el fallo en el acto.
        val destinatarios = draft.to + draft.cc + draft.bcc
        require(destinatarios.isNotEmpty()) { "no hay destinatarios" }
        // Addresses are trimmed before matching, so surrounding spaces are accepted; the error
        // names the first bad address.
        destinatarios.firstOrNull { !EMAIL.matches(it.email.trim()) }
            ?.let { require(false) { "dirección no válida: ${it.email}" } }
        // Un adjunto sin ruta local no se comprueba; los demás deben poder leerse.
        draft.attachments.firstOrNull { it.path != null && !java.nio.file.Files.isReadable(it.path) }
            ?.let { require(false) { "no se puede leer el adjunto ${it.fileName}" } }
        require(accounts.account(draft.accountId) != null) { "cuenta desconocida" }

        // Un envío más allá del tope de la ventana de cancelación se entrega programado de verdad.
        // sendAt==null es un envío inmediato: va a la cola sin aplazar.
        if (sendAt != null && sendAt.isAfter(clock.instant().plus(UNDO_WINDOW_MAX))) {
            val zone = ZoneId.systemDefault()
            val id = schedule(draft, sendAt, zone)
            // The scheduled path returns without saving the draft locally or starting a send.
            return OutboxItem(id, draft.subject, OutboxItem.State.Queued, sendAt, null)
        }

        val saved = saveDraft(draft)
        // The saved draft always carries an id; a null here throws.
        val id = saved.id!!
        // enviar cancela la subida pendiente del borrador.
        uploadJobs.remove(id)?.cancel()
        lock.withLock {
            // getValue throws if the id is missing; saveDraft must already have placed the draft
            // in drafts.
            val cur = drafts.value.getValue(id)
            // ventana de cancelación solo si hay retraso (diferido); inmediato → encolado directo.
            val cancelUntil = sendAt?.toEpochMilli()
            val updated = cur.copy(outboxPatch = OutboxState("queued", cancelUntil, 0, null))
            drafts.update { it + (id to updated) }
            // persistir en IO dentro del candado.
            withContext(Dispatchers.IO) { repo.save(updated) }
        }
        publishOutbox()
        startSending(id)
        // first throws NoSuchElementException if no outbox entry carries this id, so publishOutbox
        // must run before this lookup.
        return outboxFlow.value.first { it.draftId == id }
    }

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        // La ventana de cancelación tiene un tope: un envío a días no queda en la bandeja
        // deshaciendo sin fin. Por encima, se entrega programado de verdad.
        private val UNDO_WINDOW_MAX = Duration.ofHours(6)
    }
}
