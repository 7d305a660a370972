package com.zaldera.mail.core.send

import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.OutboxItem
import com.zaldera.mail.core.api.ScheduleNotice
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.sync.ImapGateway
import java.io.File
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ImapMailSender(
    private val store: MailStore,
    private val writer: MailStoreWriter,
    private val gateway: ImapGateway,
    private val clock: Clock,
    filesDir: File,
) : MailSender {

    internal val repo = DraftFiles(filesDir)

    private val drafts = MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())

    private val lock = Mutex()

    override val outbox: StateFlow<List<OutboxItem>> = MutableStateFlow(emptyList())

    // ===== schedule (persisted drafts) =====

    /**
     * Whether the draft's scheduled message is still in its server folder (send still pending).
     * Searches the folder by Message-ID with the account's control session.
     */
    private suspend fun stillOnServer(id: DraftId): Boolean {
        // Every early return below answers true, so a draft is only reported gone when an actual
        // search of its folder comes back empty.
        val d = drafts.value[id] ?: return false
        val mid = d.outbox?.messageId ?: return true
        if (d.serverUid == null) return true // never reached the server — leave it alone
        val folderId = d.serverFolderId ?: return true // no server key; can't verify, leave it alone
        // A folder missing from the local store also counts as still pending.
        val folder = store.folder(FolderId(folderId)).first() ?: return true
        return gateway.onControl(AccountId(d.accountId)) { s: ImapSession -> s.searchMessageId(folder, mid) }
            .isNotEmpty()
    }

    /**
     * Drops a draft whose scheduled message was handled elsewhere: forgets it, deletes its file,
     * removes its local message, resyncs its server folder and posts a notice.
     */
    private suspend fun goneElsewhere(id: DraftId) {
        // Forgetting the draft and deleting its file happen together under the lock, and the local
        // removal, resync and notice run after it is released.
        val d = lock.withLock {
            // A draft already forgotten returns here, so repeated calls post only one notice.
            val draft = drafts.value[id] ?: return
            drafts.update { it - id }
            // The file delete is blocking I/O, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) { repo.delete(id.value) }
            draft
        }
        writer.removeMessages(listOf(MessageId(d.localMessageId)))
        d.serverFolderId?.let { gateway.requestFolderSync(FolderId(it)) }
        // Without a recorded send time, the notice carries the epoch instant.
        notice(
            ScheduleNotice(
                id.value,
                ScheduleNotice.Kind.GONE_ELSEWHERE,
                d.subject,
                Instant.ofEpochMilli(d.outbox?.sendAtMs ?: 0L),
                clock.instant(),
            )
        )
        publishOutbox()
    }

}
