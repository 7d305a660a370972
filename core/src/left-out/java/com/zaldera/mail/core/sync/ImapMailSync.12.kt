package com.zaldera.mail.core.sync

import com.fsck.k9.mail.store.imap.FlagChange
import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.api.FolderSyncState
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.SortOrder
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.util.HashMap
import kotlinx.coroutines.flow.first

class ImapMailSync(
    internal val store: MailStore,
    private val config: SyncConfig,
    private val clock: Clock,
) : MailSync, ImapGateway {

    /** A per-account sync worker. */
    internal inner class AccountSyncer(
        @Volatile private var account: Account,
    ) {
        @Volatile private var stopping: Boolean = false

        /** Selects [folder] read-only unless it is already the selected mailbox. */
        internal fun selectForRead(s: ImapSession, folder: Folder) {
            if (s.selected?.name != folder.serverId) {
                s.select(folder.serverId, true)
            }
        }

        suspend fun fetchAttachment(
            summary: MessageSummary,
            folder: Folder,
            partId: String,
        ): Path =
            guarded {
                val bytes = withSession { s ->
                    selectForRead(s, folder)
                    // A summary without a UID throws IllegalStateException here.
                    s.fetchPart(checkNotNull(summary.uid), partId)
                }
                store.saveAttachment(summary.id, partId, bytes)
            }

        /**
         * Downloads the bodies of recent messages (within the account's offline window) that are
         * not stored yet, newest first, skipping Junk and Trash and capped by the prefetch budget
         * and the message size limit.
         */
        internal suspend fun prefetch(folders: List<Folder>) {
            val days = account.offlineDays ?: config.prefetchDays
            // For example, 14 days means only messages dated within the last 14 days are
            // considered.
            val since = clock.instant().minus(Duration.ofDays(days.toLong()))
            var remaining = config.prefetchMaxMessages
            for (folder in folders) {
                if (remaining <= 0 || stopping) {
                    return
                }
                if (folder.role == FolderRole.JUNK || folder.role == FolderRole.TRASH) {
                    continue
                }
                // The query is capped at the remaining budget. takeWhile relies on newest-first
                // order and stops at the first message older than the window.
                val recent = store.conversations(ConversationQuery(scope = MailboxSelector.InFolder(folder.id), sort = SortOrder.NEWEST_FIRST, threaded = false), remaining).first().map { it.latest }.takeWhile { it.date >= since }
                for (summary in recent) {
                    if (remaining <= 0 || stopping) {
                        return
                    }
                    // Skipped messages do not use up the budget.
                    if (summary.uid == null || summary.size > config.prefetchMaxMessageSize) {
                        continue
                    }
                    if (store.body(summary.id).first() != null) {
                        continue
                    }
                    // The budget is spent before fetching, so failed fetches still count against
                    // it.
                    remaining -= 1
                    try {
                        fetchBody(summary, folder)
                    } catch (e: MailException) {
                        // Other errors skip to the next message; network and auth failures end the prefetch.
                        if (e.error is MailError.Network || e.error is MailError.Authentication) {
                            throw e
                        }
                    }
                }
            }
        }

        /** Folders with their counts cleared, sorted by server id, for comparing folder lists. */
        private fun norm(l: List<Folder>): List<Folder> =
            l.map { it.copy(unreadCount = 0, totalCount = 0) }.sortedBy { it.serverId }

        private fun listFolders(s: ImapSession) = s.listWithStatus()

        /** Position of the folder's role in [rank]; roles not ranked come last. */
        private fun rankOf(rank: List<FolderRole>, folder: Folder): Int {
            val r = rank.indexOf(folder.role)
            return if (r < 0) rank.size else r
        }

        private fun orderOf(folder: Folder): Int = folder.order

        /**
         * Selects [f] and works out what changed since [known]: flag changes (QRESYNC, CONDSTORE,
         * or a plain FETCH of the recent range or of all messages on a sweep), vanished and still
         * present UIDs and new UIDs. A changed UIDVALIDITY or an unknown folder yields a full resync.
         */
        private fun readHead(
            f: Folder,
            known: FolderSyncState?,
            local: Map<Long, *>,
            sweepDue: Boolean,
            s: ImapSession,
        ): Head {
            val info = s.select(f.serverId, true, known?.uidValidity, known?.highestModSeq)
            if (known != null && known.uidValidity == info.uidValidity) {
                // QRESYNC is used only when both the stored and the current modseq are known.
                val qresync = s.qresyncEnabled && known.highestModSeq != null && info.highestModSeq != null
                val condstore = !qresync && s.has("CONDSTORE") && known.highestModSeq != null &&
                    info.highestModSeq != null
                var changes: List<FlagChange> = emptyList()
                var vanished: Collection<Long> = emptyList()
                var present: Set<Long>? = null
                var sweep = false
                if (qresync) {
                    changes = info.changed
                    vanished = info.vanished
                } else if (condstore) {
                    // An unchanged modseq means no flags changed since the last sync, so no FETCH
                    // is sent.
                    if (info.highestModSeq != known.highestModSeq) {
                        changes = s.fetchFlags("1:*", known.highestModSeq)
                    }
                } else {
                    // The floor is the recentFlagsRange-th highest local UID. With a range of 3
                    // and local UIDs {10, 12, 15, 20}, the floor is 12. It is null when fewer
                    // messages than that are stored locally, which forces a full sweep.
                    val floor = local.keys.sortedDescending().getOrNull(config.recentFlagsRange - 1)
                    if (!sweepDue && floor != null) {
                        // In IMAP, "n:*" still returns the last message when n is above the
                        // highest UID, so results below the floor are dropped.
                        changes = s.fetchFlags("$floor:*").filter { it.uid >= floor }
                    } else {
                        // An empty mailbox has nothing to fetch, so no command is sent.
                        changes = if (info.exists == 0) emptyList() else s.fetchFlags("1:*")
                        present = changes.map { it.uid }.toSet()
                        sweep = true
                    }
                }
                // A uidNext that has not grown means nothing new has arrived. A negative uidNext
                // skips this shortcut and falls through to the search.
                val newUids: List<Long> = if (info.uidNext >= 0L && info.uidNext <= known.uidNext) {
                    emptyList()
                } else if (info.exists == 0) {
                    emptyList()
                } else {
                    // The search can return the last existing UID even when it is older than
                    // uidNext, so those and already stored UIDs are dropped.
                    s.uidSearch("UID ${known.uidNext}:*").filter { it >= known.uidNext && !local.containsKey(it) }
                }
                if (!qresync && present == null) {
                    val oldest = known.oldestSyncedUid
                    // A null or 1 oldest UID means the local copy reaches back to the start of the
                    // folder.
                    val complete = oldest == null || oldest <= 1L
                    if (!complete) {
                        // Only UIDs from the oldest synced one upward are checked for presence,
                        // because older ones were never stored.
                        present = s.uidSearch("UID $oldest:*").toSet()
                    } else if (info.exists != local.size + newUids.size) {
                        present = if (info.exists == 0) emptySet() else s.uidSearch("ALL").toSet()
                    }
                }
                return Head(info, false, changes = changes, vanished = vanished, present = present, newUids = newUids, sweep = sweep)
            }
            return Head(info, true, if (info.exists == 0) emptyList() else s.uidSearch("ALL"))
        }

        /** [s] with the server flags from [raw] applied, or unchanged when there are none. */
        private fun withServerFlags(raw: HashMap<MessageId, Set<String>>, s: MessageSummary): MessageSummary =
            raw[s.id]?.let { MessageMapping.applyServerFlags(s, it) } ?: s

        /** Fetches the sync headers of [chunk] from [f], one UID set at a time. */
        private fun fetchHeaders(f: Folder, uidValidity: Long, chunk: List<Long>, s: ImapSession) =
            run {
                ensureSelected(s, f, uidValidity)
                ImapSession.uidSets(chunk).flatMap { set -> s.fetchHeaders(set, SYNC_HEADER_FIELDS) }
            }
    }

}
