package com.zaldera.mail.core.sync

import com.zaldera.mail.core.api.Classification
import com.zaldera.mail.core.api.ClassificationInput
import com.zaldera.mail.core.api.CorrespondentLookup
import com.zaldera.mail.core.api.FolderSyncState
import com.zaldera.mail.core.api.InboxClassifier
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.api.SyncEvent
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.ScreenMark
import java.time.Clock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.HashSet
import kotlinx.coroutines.flow.MutableSharedFlow

class ImapMailSync(
    private val writer: MailStoreWriter,
    /** Classifies each record at sync time when present; null ⇒ [MessageMapping.DEFAULT_TAB]. */
    private val classifier: InboxClassifier?,
    override val config: SyncConfig,
    private val clock: Clock,
    private val correspondents: CorrespondentLookup? = null,
) : MailSync, ImapGateway {

    private val eventFlow = MutableSharedFlow<SyncEvent>(extraBufferCapacity = 256)

    /**
     * Per-account syncer. [account] is volatile: the instance may be reused with a reloaded
     * account, so it must see the current value.
     */
    private inner class AccountSyncer(
        @Volatile var account: Account,
        private val id: String,
    ) {
        private val connections = newConnections(account, id)
        private val memo = ConcurrentHashMap<FolderId, FolderMemo>()
        /** Lowercased addresses this account has written to, learned from its sent folder. */
        private val knownCorrespondents = HashSet<String>()

        /** Messages stored this pass. */
        @Volatile
        var storedThisPass: Int = 0; protected set

        /**
         * Fetches the headers of [uids] in chunks, maps them to records (classifying inbox mail),
         * stores them with the advanced folder state and, when [notify] is set, announces unseen
         * inbox mail. With no UIDs only [base] is saved.
         */
        suspend fun fetchAndStore(f: Folder, uidValidity: Long, uids: List<Long>, base: FolderSyncState, notify: Boolean) {
            // An empty fetch still saves the folder state, but it creates no memo and emits no
            // event.
            if (uids.isEmpty()) {
                writer.saveFolderSyncState(base)
                return
            }
            var state = base
            val m = memo.getOrPut(f.id) { FolderMemo() }
            // For example, 250 UIDs with a headerWindow of 100 are fetched as 100, 100 and 50.
            for (chunk in uids.chunked(config.headerWindow)) {
                val headers = connections.work { session -> fetchChunkHeaders(session, f, uidValidity, chunk) }
                // Taken once per chunk, so every record in a chunk has the same timestamp.
                val now = clock.instant()
                val mapped = headers.map { MessageMapping.map(id, f, uidValidity, it, now) }
                headers.forEach { m.flags.set(it.uid, it.flags) }
                val records = mapped.map { mh ->
                    val r = mh.record
                    if (f.role == FolderRole.INBOX) {
                        // Any failure while looking up or classifying leaves the record unclassified.
                        val cls: Classification? = try {
                            // Lowercased with Locale.ROOT so it matches the entries added from the
                            // sent folder, which are lowercased the same way.
                            val email = r.summary.from.email.lowercase(Locale.ROOT)
                            val knownLookup = correspondents
                            val known = if (knownLookup == null) {
                                knownCorrespondents.contains(email)
                            } else {
                                knownLookup.isKnownCorrespondent(email)
                            }
                            // In-Reply-To comes first, then References. With no references, or no
                            // lookup, the message is never treated as a reply.
                            val refs = listOfNotNull(r.threading.inReplyTo) + r.threading.references
                            val reply = if (refs.isNotEmpty()) {
                                val replyLookup = correspondents
                                if (replyLookup == null) false else replyLookup.isReplyToOwnMessage(id, refs)
                            } else {
                                false
                            }
                            classifier?.classify(
                                ClassificationInput(
                                    r.summary.from,
                                    r.summary.to,
                                    r.summary.subject,
                                    mh.classifierHeaders,
                                    known,
                                    reply,
                                    account.email,
                                    r.summary.date,
                                )
                            )
                        } catch (e: Exception) {
                            null
                        }
                        // Without a classification, the record gets DEFAULT_TAB and
                        // ScreenMark.NONE, and its tray and amount fields are null.
                        r.copy(
                            summary = r.summary.copy(
                                tab = cls?.tab ?: MessageMapping.DEFAULT_TAB,
                                tray = cls?.tray,
                                trayKind = cls?.trayKind,
                                trayWhy = cls?.trayWhy,
                                amount = cls?.amount,
                                screen = cls?.screen ?: ScreenMark.NONE,
                            )
                        )
                    } else {
                        r
                    }
                }
                // Recipients learned here are only consulted when no CorrespondentLookup is given,
                // and they only affect inbox records classified afterwards.
                if (f.role == FolderRole.SENT) {
                    records.forEach { record ->
                        (record.summary.to + record.summary.cc).forEach {
                            knownCorrespondents += it.email.lowercase(Locale.ROOT)
                        }
                    }
                }
                // Lowest UID covered so far, which never rises. For example, a stored 500 and a
                // chunk of 420..470 gives 420, and a null start is replaced by the chunk minimum.
                // Once it reaches 1 it is kept at 1.
                val oldest = minOf(state.oldestSyncedUid ?: Long.MAX_VALUE, chunk.min())
                state = state.copy(
                    oldestSyncedUid = if (state.oldestSyncedUid == 1L) 1L else oldest,
                    lastSyncedAt = clock.instant(),
                )
                // The advanced state is stored together with each chunk's records, so an
                // interrupted pass keeps the progress of the chunks already written.
                val stored = storeRecords(records, state)
                storedThisPass += stored.size
                if (notify && f.role == FolderRole.INBOX) {
                    // Only stored messages that are still unseen are announced.
                    val fresh = stored.filter { !it.flags.seen }
                    if (fresh.isNotEmpty()) {
                        // tryEmit never suspends the sync. If no collector is subscribed or the
                        // buffer is full, this event is lost.
                        eventFlow.tryEmit(SyncEvent.NewMail(id, fresh))
                    }
                }
            }
        }
    }
}
