package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.OutboxItem
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.sync.CredentialSource
import com.zaldera.mail.core.sync.EngineSettings
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.engine.DesktopEngine
import java.time.Clock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ImapMailSender(
    private val accounts: AccountRepository,
    private val writer: MailStoreWriter,
    private val gateway: ImapGateway,
    private val engine: DesktopEngine,
    private val credentials: CredentialSource,
    private val clock: Clock,
    private val scope: CoroutineScope,
    internal val repo: DraftFiles,
) : MailSender {
    private val drafts = MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())
    private val lock = Mutex()
    override val outbox: StateFlow<List<OutboxItem>> = MutableStateFlow(emptyList())
    private val sentRecently = ConcurrentHashMap<DraftId, OutboxItem>()

    /**
     * Entrega un borrador guardado: lo envía por SMTP, guarda una copia en Enviados,
     * marca el mensaje de origen, borra el borrador y su copia en el servidor,
     * y lo muestra un momento como enviado en la bandeja de salida.
     */
    private suspend fun deliver(id: DraftId) {
        val d = drafts.value[id] ?: return
        val draft = d.toDraft()
        val acc = accounts.account(draft.accountId)
            ?: throw MailException(MailError.NotFound(draft.accountId, "cuenta", null))
        // If the draft's identity no longer exists, the account's default identity is used.
        val identity = acc.identities.firstOrNull { it.id == draft.identityId } ?: acc.defaultIdentity
        val composed = MimeComposer.compose(
            draft,
            identity,
            resolveAttachments(draft),
            clock.instant(),
            messageId = d.outbox?.messageId,
        )

        // SMTP: sólo si aún no se envió en un intento anterior.
        if (!d.smtpDone) {
            val settings = EngineSettings.smtp(acc, credentials)
            val transport = engine.smtp(settings, EngineSettings.oauthProvider(acc, credentials))
            withContext(Dispatchers.IO) { transport.sendMessage(composed.message) }
            // ISO-8859-1 maps every byte to one char, so storing the copy as text and decoding it
            // again at the Sent append returns the exact bytes that went out by SMTP.
            setOutbox(id) { it.copy(smtpDone = true, sentCopy = composed.bytesForCopy.toString(Charsets.ISO_8859_1)) }
        }

        // Reads the state again after the update above, and stops if the draft was removed in the
        // meantime.
        val after = drafts.value[id] ?: return
        // Copia en Enviados, salvo que el proveedor ya la guarde por sí mismo.
        if (acc.provider !in SERVER_SAVES_SENT && !after.sentCopyDone) {
            // A retry appends the stored bytes, not the freshly composed ones, so the Sent copy
            // matches what was actually sent.
            val copy = after.sentCopy?.toByteArray(Charsets.ISO_8859_1) ?: composed.bytesForCopy
            val (sent, create) = gateway.roleFolder(acc.id, FolderRole.SENT)
            if (create) {
                gateway.createOnServer(sent)
            }
            gateway.onWork(acc.id, false) { session -> session.append(sent, copy) }
            setOutbox(id) { it.copy(sentCopyDone = true) }
            gateway.requestFolderSync(sent.id)
        }

        draft.sourceMessageId?.let { markSource(it, draft.mode) }
        setOutbox(id) { it.copy(sourceMarked = true) }

        drafts.value[id]?.let { removeServerCopy(it) }
        // The map entry and the file are removed under the same lock, so other holders of the lock
        // never see one without the other.
        lock.withLock {
            drafts.update { it - id }
            withContext(Dispatchers.IO) { repo.delete(id) }
        }
        writer.removeMessages(listOf(MessageId(d.localMessageId)))

        sentRecently[id] = OutboxItem(id, draft.subject, OutboxItem.State.Sent)
        publishOutbox()
        // El elemento "enviado" desaparece de la bandeja de salida a los 4 s.
        scope.launch {
            delay(4000L)
            sentRecently.remove(id)
            publishOutbox()
        }
    }
}
