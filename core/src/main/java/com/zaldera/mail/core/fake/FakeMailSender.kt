/*
 * Fake mail sending that works without a network, backed by the shared FakeMailStore. prepare
 * builds a Draft from a stored message or a blank one. saveDraft gives it an id in the in-memory
 * drafts flow. send checks the recipients, saves the draft and queues a Queued outbox item. The
 * item then goes to deliver either right away or after a scheduled wait tracked in waiting.
 * deliver marks the item Sent, drops the draft and writes the sent message into the account's SENT
 * folder. cancel works only on queued items, and for scheduled ones only while their wait job is
 * still registered.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.DraftAttachment
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.OutboxItem
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.Flags
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Implementación falsa del envío de correo: compone respuestas/reenvíos en local con
 * citado HTML y cabeceras de hilo, "envía" con un retardo simulado (cola), permite cancelar un
 * envío programado, y, al entregar, inyecta el enviado en la carpeta Enviados — de modo que el
 * bucle redactar→enviar→ver-en-Enviados es comprobable sin red.
 */
class FakeMailSender(
    private val store: FakeMailStore,
    private val accounts: AccountRepository,
    private val clock: Clock,
    private val delayMs: Long = 800,
) : MailSender {

    /**
     * Source of generated draft ids ("draft-1", "draft-2", …), used only for drafts that arrive
     * without an id.
     */
    private val counter = AtomicLong()
    /**
     * Whole map replaced on each change, so collectors of draft(id) see every save and delete.
     */
    private val drafts = MutableStateFlow<Map<DraftId, Draft>>(emptyMap())
    private val outboxState = MutableStateFlow<List<OutboxItem>>(emptyList())

    override val outbox: StateFlow<List<OutboxItem>> =
        outboxState.asStateFlow()

    // Programados en curso: cancelables hasta que lleguen a su "tiempo".
    private val waiting = ConcurrentHashMap<DraftId, Job>()
    /**
     * SupervisorJob keeps one failing scheduled send from cancelling the other waiting jobs in
     * this scope.
     */
    private val waitScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * NEW mode or a null source gives a blank draft with only the signature. An unknown or null
     * accountId falls back to the first account, and first() throws if there are none.
     */
    override suspend fun prepare(mode: ComposeMode, source: MessageId?, accountId: AccountId?): Draft {
        val account = accountId?.let { accounts.account(it) }
        if (mode == ComposeMode.NEW || source == null) {
            val acc = account ?: accounts.accounts.value.first()
            return Draft(
                accountId = acc.id, identityId = acc.defaultIdentity.id, mode = ComposeMode.NEW,
                bodyHtml = signature(acc),
            )
        }
        // A missing source message fails with the requested accountId, which may be null.
        val msg = store.state.value.messages[source]
            ?: throw MailException(MailError.NotFound(accountId, "message $source"))
        // The account comes from the message itself, not from the accountId argument.
        val acc = accounts.account(msg.accountId) ?: throw MailException(MailError.NotFound(msg.accountId, "account"))
        val body = store.state.value.bodies[source]
        // Direcciones propias de la cuenta: se excluyen de los destinatarios de la respuesta.
        val ownEmails = acc.identities.map { it.email.lowercase() }.toSet()

        // Strips any run of leading prefixes, case-insensitively: "Re: RV: Fwd: Hola" becomes
        // "Hola". "fwd?" matches both "fw" and "fwd".
        val cleanSubject = msg.subject.replace(Regex("^((re|rv|fwd?|aw):\\s*)+", RegexOption.IGNORE_CASE), "")
        // Quotes the HTML body, else the plain body, else nothing. msg.date is inserted as its
        // toString form.
        val quoted = "<p>El ${msg.date}, ${msg.from.display} escribió:</p><blockquote>" +
            (body?.html ?: body?.plain ?: "") + "</blockquote>"
        // Existing References plus this message's header id. distinct keeps the first occurrence,
        // so order is kept.
        val refs = (body?.references.orEmpty() + listOfNotNull(msg.headerMessageId)).distinct()

        // Modes other than FORWARD, REPLY and REPLY_ALL (such as EDIT_DRAFT) copy To, subject and
        // HTML body unchanged, with no quote or signature.
        return when (mode) {
            ComposeMode.FORWARD -> Draft(
                accountId = acc.id, identityId = acc.defaultIdentity.id, mode = mode,
                subject = "RV: $cleanSubject", bodyHtml = signature(acc), quotedHtml = quoted,
                attachments = body?.attachments.orEmpty().map {
                    // Forwarded attachments point back to the source message and part instead of
                    // holding the data.
                    DraftAttachment(it.fileName, it.mimeType, it.size, fromMessage = source, partId = it.partId)
                },
                sourceMessageId = source,
            )
            ComposeMode.REPLY, ComposeMode.REPLY_ALL -> {
                // Replying to one's own sent mail would target oneself, so the original To list is
                // used instead. For example, from me@x to a@y gives to=[a@y].
                val to = listOf(msg.from).filter { it.email.lowercase() !in ownEmails }.ifEmpty { msg.to }
                // Reply-all drops the sender and anyone already in To from Cc.
                val cc = if (mode == ComposeMode.REPLY_ALL)
                    (msg.to + msg.cc).filter {
                        // Example: from b, to [me, c], cc [d] gives to=[b] and cc=[c, d].
                        it.email.lowercase() !in ownEmails && it.email != msg.from.email &&
                            to.none { t -> t.email.equals(it.email, ignoreCase = true) }
                    }
                else emptyList()
                Draft(
                    accountId = acc.id, identityId = acc.defaultIdentity.id, mode = mode,
                    to = to, cc = cc, subject = "RE: $cleanSubject",
                    bodyHtml = signature(acc), quotedHtml = quoted,
                    inReplyTo = msg.headerMessageId, references = refs, sourceMessageId = source,
                )
            }
            else -> Draft(
                accountId = acc.id, identityId = acc.defaultIdentity.id, mode = mode,
                to = msg.to, subject = msg.subject, bodyHtml = body?.html ?: "", sourceMessageId = source,
            )
        }
    }

    /**
     * Returns "" when the identity has no signature. Otherwise the signature div follows an empty
     * paragraph.
     */
    private fun signature(acc: Account): String =
        acc.defaultIdentity.signatureHtml?.let { "<p></p><div class=\"sig\">$it</div>" } ?: ""

    /**
     * Keeps an existing id, so saving again replaces the earlier version. savedAt always comes
     * from the injected clock.
     */
    override suspend fun saveDraft(draft: Draft): Draft {
        val id = draft.id ?: DraftId("draft-${counter.incrementAndGet()}")
        val saved = draft.copy(id = id, savedAt = clock.instant())
        drafts.update { it + (saved.id!! to saved) }
        return saved
    }

    override suspend fun deleteDraft(id: DraftId) {
        // Deleting an unknown id leaves the map unchanged.
        drafts.update { it - id }
    }

    /**
     * Emits null when the draft does not exist or has been deleted, including after delivery.
     */
    override fun draft(id: DraftId): Flow<Draft?> = drafts.map { it[id] }

    /**
     * Fails with IllegalArgumentException before anything is saved or queued if there are no
     * recipients or any address fails EMAIL.
     */
    override suspend fun send(draft: Draft, sendAt: Instant?): OutboxItem {
        require((draft.to + draft.cc + draft.bcc).isNotEmpty()) { "Añade al menos un destinatario" }
        (draft.to + draft.cc + draft.bcc).forEach {
            require(EMAIL.matches(it.email)) { "Dirección no válida: ${it.email}" }
        }
        val saved = saveDraft(draft)
        val item = OutboxItem(saved.id!!, saved.subject, OutboxItem.State.Queued, sendAt)
        outboxState.update { it + item }

        // A scheduled send returns the Queued item at once. An immediate send suspends the caller
        // for delayMs and returns the Sent item.
        if (sendAt != null) {
            val id = saved.id!!
            // Se registra antes de arrancar para que la tarea pueda retirarse del registro al terminar la espera.
            waiting[id] = waitScope.launch(start = CoroutineStart.LAZY) {
                // A sendAt in the past waits 0 ms. A sendAt 5 s ahead waits 5000 ms, and deliver
                // then adds delayMs.
                val wait = Duration.between(clock.instant(), sendAt).toMillis().coerceAtLeast(0)
                delay(wait)
                // The job leaves the registry before delivery, so cancel returns false from here
                // on even while the item is still Queued.
                waiting.remove(id)
                deliver(draft, saved, item)
            }
            // Started only after being stored in waiting, so the removal inside the job always
            // finds its own entry.
            waiting[id]?.start()
            return item
        }
        return deliver(draft, saved, item)
    }

    /**
     * Matches the outbox item by draftId. Without a SENT folder for the account, it returns Sent
     * without creating any message.
     */
    private suspend fun deliver(draft: Draft, saved: Draft, item: OutboxItem): OutboxItem {
        val sid = saved.id!!
        delay(delayMs)
        val done = item.copy(state = OutboxItem.State.Sent)
        outboxState.update { list -> list.map { if (it.draftId == item.draftId) done else it } }
        drafts.update { it - sid }

        // Inyecta el enviado en Enviados y marca el mensaje de origen, si lo hay.
        val sent = store.state.value.folders.values.find {
            it.accountId == draft.accountId && it.role == FolderRole.SENT
        } ?: return done
        // Assumes the draft's account still exists. The !! throws otherwise.
        val acc = accounts.account(draft.accountId)!!
        // Id is the Sent folder id plus the draft id, so a repeated send of the same draft id
        // upserts the same message.
        val msgId = MessageId("${sent.id.value}:${sid.value}")
        // Joins the source message's conversation when it is still in the store. Otherwise it
        // starts one keyed by account and draft.
        val conv = draft.sourceMessageId?.let { store.state.value.messages[it]?.conversationId }
            ?: ConversationId("${acc.id.value}:${sid.value}")
        val summary = MessageSummary(
            msgId, acc.id, sent.id, conv, null,
            headerMessageId = "${sid.value}@fake.mail.example",
            from = Address(acc.email, acc.defaultIdentity.name), to = draft.to, cc = draft.cc,
            subject = draft.subject, preview = FakeData.htmlToText(draft.bodyHtml).take(200),
            date = clock.instant(), flags = Flags(seen = true), hasAttachments = draft.attachments.isNotEmpty(),
        )
        store.upsertMessages(
            listOf(
                MessageRecord(
                    summary,
                    ThreadingHeaders(
                        headerMessageId = summary.headerMessageId, inReplyTo = draft.inReplyTo,
                        references = draft.references, subject = draft.subject, date = summary.date,
                        participants = listOf(summary.from) + draft.to, folderRole = FolderRole.SENT,
                    ),
                ),
            ),
        )
        // Stored body is the typed HTML followed by the quote. No plain-text part is kept.
        store.putBody(MessageBody(msgId, draft.bodyHtml + (draft.quotedHtml ?: ""), null))
        // When there is a source, EDIT_DRAFT removes that source message. Other modes set
        // flagged=true on it.
        draft.sourceMessageId?.let { src ->
            // Un borrador editado sale de Borradores al enviarse, como en el envío real.
            if (draft.mode == ComposeMode.EDIT_DRAFT) store.removeMessages(listOf(src))
            else store.updateMessages(listOf(src)) { it.copy(flags = it.flags.copy(flagged = true)) }
        }
        return done
    }

    /**
     * Returns false for an unknown id, an item already Sent, or a scheduled item whose wait job is
     * already gone. Otherwise it drops the outbox entry.
     */
    override suspend fun cancel(id: DraftId): Boolean {
        val item = outboxState.value.find { it.draftId == id } ?: return false
        if (item.state == OutboxItem.State.Sent) return false
        if (item.sendAt != null) {
            waiting.remove(id)?.cancel() ?: return false
        }
        outboxState.update { list -> list.filterNot { it.draftId == id } }
        return true
    }

    private companion object {
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    }
}
