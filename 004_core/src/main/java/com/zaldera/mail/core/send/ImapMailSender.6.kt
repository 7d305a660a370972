package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.pro.DeviceIdentity
import com.zaldera.mail.core.sync.ImapGateway
import java.time.Clock
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Uploading a stored draft to the server: checks the draft's outbox state, resolves its
// Drafts folder and attachments, uploads it, and replaces the previous server copy.
//
// Members used here and declared elsewhere in the class:
//   val outbox: StateFlow<List<OutboxItem>>
//   val scheduled: StateFlow<List<LocalScheduled>>
//   private suspend fun removeServerCopy(d: StoredDraft)
//   private suspend fun resolveAttachments(d: Draft): List<ResolvedAttachment>
//   private fun uploadDraftNowMapping(ob: OutboxState?, folder: Folder, composed: ComposedMessage, sender: ImapMailSender, s: ImapSession): UidMapping?
class ImapMailSender(
    private val accounts: AccountRepository,
    private val writer: MailStoreWriter,
    private val gateway: ImapGateway,
    private val clock: Clock,
    private val device: DeviceIdentity,
    internal val repo: DraftFiles,
) : MailSender {
    private val drafts = MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())
    private val lock = Mutex()

    /** Uploads one draft to the account's Drafts folder now, then deletes the previous
     *  server copy, so saving a draft never accumulates duplicates. */
    private suspend fun uploadDraftNow(id: DraftId) {
        // A draft deleted before this runs has nothing left to upload.
        val d = drafts.value[id] ?: return
        val ob = d.outbox
        // A held (not scheduled) or already-sending item stays off the server.
        if (ob != null && !ob.scheduled) return
        // Reaching here with an outbox entry means it is scheduled; a send in progress or finished
        // must not leave a fresh copy in Drafts.
        if (ob != null && (ob.state == "sending" || d.smtpDone)) return
        val draft = d.toDraft()
        val acc = accounts.account(draft.accountId) ?: return
        // Falls back to the account's default identity when the draft's identity no longer exists.
        val identity = acc.identities.firstOrNull { it.id == draft.identityId } ?: acc.defaultIdentity
        val (target, create) = gateway.roleFolder(acc.id, FolderRole.DRAFTS)
        if (create) {
            // Drafts folder not on the server yet: create it.
            gateway.createOnServer(target)
        }
        // Outbox items carry their own Message-ID and their send schedule as headers.
        val headers = if (ob == null) emptyList() else listOf(
            "X-1B-Send-At" to DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                Instant.ofEpochMilli(ob.sendAtMs ?: 0L).atZone(ob.zoneId())),
            "X-1B-Send-By" to device.header(),
        )
        val composed = MimeComposer.compose(
            draft, identity, resolveAttachments(draft), clock.instant(), true,
            ob?.messageId, headers,
        )
        // Only the first mapped UID is kept; null when the session returns no mapping.
        val newUid = gateway.onWork(acc.id, false) { s ->
            uploadDraftNowMapping(ob, target, composed, this, s)
        }?.map?.values?.firstOrNull()
        // A save may have landed while the upload was in flight: keep the draft marked
        // changed in that case so the next pass uploads the newest text.
        val old = d
        lock.withLock {
            // Re-reads the entry under the lock; if the draft was removed meanwhile, nothing is
            // written back.
            drafts.value[id]?.let { cur ->
                val next = cur.copy(
                    serverUid = newUid,
                    folderId = target.id,
                    changed = cur.savedAtMs != old.savedAtMs,
                )
                drafts.update { it + (id to next) }
                // Saving to disk inside the lock keeps concurrent writes of the same draft in
                // order.
                withContext(Dispatchers.IO) { repo.save(next) }
            }
        }
        if (newUid == null) {
            // The new UID is unknown: re-fetch the folder so it lands.
            gateway.requestFolderSync(target.id)
        } else {
            // The UID now holds our message: evict any other row the store still maps
            // to that UID first, so it doesn't survive as a ghost copy.
            val mid = MessageId(old.localMessageId)
            // The eviction runs before the update so the draft's own row is the only one left on
            // that UID.
            writer.messageIdsByUid(target.id)[newUid]?.takeIf { it != mid }?.let {
                writer.removeMessages(listOf(it))
            }
            // The new UID is in hand, so point the cached metadata at it now.
            writer.updateMessages(listOf(mid)) {
                it.copy(remoteUid = newUid, remoteFolderId = target.id, bodyCached = true)
            }
        }
        // REPLACE: once the new copy is in, delete the older server copy.
        removeServerCopy(old)
    }

}
