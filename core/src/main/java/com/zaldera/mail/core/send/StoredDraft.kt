/*
 * Persists a compose draft as a serializable record with its server-copy location and per-phase
 * send progress. Typed ids, the compose mode, attachment paths and the save time are flattened to
 * strings and epoch millis. toDraft rebuilds the Draft, and of turns a Draft back into a record.
 */
package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.DraftAttachment
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.IdentityId
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.ops.AddrSnap
import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from older stored data and then decode to those defaults.
 */
@Serializable
data class StoredDraft(
    val id: String,
    val accountId: String,
    val identityId: String,
    val mode: String,
    val to: List<AddrSnap>,
    val cc: List<AddrSnap>,
    val bcc: List<AddrSnap>,
    val subject: String,
    val bodyHtml: String,
    val quotedHtml: String? = null,
    val plainTextOnly: Boolean = false,
    val attachments: List<StoredAttachment> = emptyList(),
    val inReplyTo: String? = null,
    val references: List<String> = emptyList(),
    val sourceMessageId: String? = null,
    val savedAtMs: Long,
    // location of the server-side copy; null while the server has none
    val serverUid: Long? = null,
    val serverFolderId: String? = null,
    // local changes not yet written to the server copy
    val serverDirty: Boolean = true,
    // send progress; each phase is recorded separately
    val outbox: OutboxState? = null,
    val smtpDone: Boolean = false,
    val sentCopy: String? = null,
    val sentCopyDone: Boolean = false,
    // the reply/forward source already carries its answered/forwarded mark
    val sourceMarked: Boolean = false,
    // the send was cancelled and the draft went back to Drafts
    val cancelled: Boolean = false,
) {
    /**
     * Computed on each read with no backing field, so it is not serialized and always follows id.
     */
    val localMessageId: String get() = ImapMailSender.localId(DraftId(id))

    /**
     * Only draft content comes back; serverUid, serverDirty, outbox and the other send flags stay
     * in the record. valueOf throws IllegalArgumentException if mode is not an enum name.
     */
    fun toDraft() = Draft(
        id = DraftId(id),
        accountId = AccountId(accountId),
        identityId = IdentityId(identityId),
        mode = ComposeMode.valueOf(mode),
        to = to.map { it.toModel() },
        cc = cc.map { it.toModel() },
        bcc = bcc.map { it.toModel() },
        subject = subject,
        bodyHtml = bodyHtml,
        quotedHtml = quotedHtml,
        plainTextOnly = plainTextOnly,
        attachments = attachments.map {
            // Arguments are positional, so their order must match DraftAttachment's constructor.
            DraftAttachment(
                it.fileName,
                it.mimeType,
                it.size,
                it.path?.let { p -> Path.of(p) },
                it.fromMessage?.let { m -> MessageId(m) },
                it.partId,
                it.inlineContentId,
            )
        },
        inReplyTo = inReplyTo,
        references = references,
        sourceMessageId = sourceMessageId?.let { MessageId(it) },
        savedAt = Instant.ofEpochMilli(savedAtMs),
    )

    companion object {
        // d.id must be non-null or !! throws. From prev, only serverUid, serverFolderId and outbox
        // carry over. smtpDone, sentCopy, sentCopyDone, sourceMarked and cancelled take their
        // defaults, and serverDirty is always true.
        fun of(d: Draft, prev: StoredDraft?) = StoredDraft(
            id = d.id!!.value,
            accountId = d.accountId.value,
            identityId = d.identityId.value,
            mode = d.mode.name,
            to = d.to.map { AddrSnap.of(it) },
            cc = d.cc.map { AddrSnap.of(it) },
            bcc = d.bcc.map { AddrSnap.of(it) },
            subject = d.subject,
            bodyHtml = d.bodyHtml,
            quotedHtml = d.quotedHtml,
            plainTextOnly = d.plainTextOnly,
            attachments = d.attachments.map {
                // Positional like the reverse mapping; path goes through toString and fromMessage
                // through its value, which toDraft undoes.
                StoredAttachment(
                    it.fileName,
                    it.mimeType,
                    it.size,
                    it.path?.toString(),
                    it.fromMessage?.value,
                    it.partId,
                    it.inlineContentId,
                )
            },
            inReplyTo = d.inReplyTo,
            references = d.references,
            sourceMessageId = d.sourceMessageId?.value,
            savedAtMs = (d.savedAt ?: Instant.now()).toEpochMilli(),
            serverUid = prev?.serverUid,
            serverFolderId = prev?.serverFolderId,
            serverDirty = true,
            outbox = prev?.outbox,
        )
    }
}
