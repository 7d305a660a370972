package com.zaldera.mail.core.sync

import com.zaldera.mail.core.api.FolderSyncState
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.thread.ConversationAssigner
import java.time.Clock
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * Incremental IMAP sync. A folder reset is fetched recent-first in batches of at most
 * [SyncConfig.headerWindow] UIDs.
 */
class ImapMailSync(
    private val writer: MailStoreWriter,
    private val config: SyncConfig,
    private val clock: Clock,
    private val assigner: ConversationAssigner,
) : MailSync, ImapGateway {

    private inner class AccountSyncer(
        private val id: AccountId,
        private val connections: ImapConnections,
        private val memo: ConcurrentHashMap<FolderId, FolderMemo>,
    ) {
        suspend fun syncFolder(f: Folder) {
            val state = writer.folderSyncState(f.id)
            val local = writer.messageIdsByUid(f.id)
            val memo = memo.getOrPut(f.id) { FolderMemo() }
            val now = clock.instant()
            val sweepDue = (Duration.between(memo.lastFullSweep, now) >= config.fullFlagSweepInterval)

            val fresh =
                connections.work { s -> readHead(f, state, local, sweepDue, s) }
            val info = fresh.info

            if (fresh.reset) {
                // Conversation links for the old local messages are dropped only when a saved
                // state existed.
                if (state != null && local.isNotEmpty()) {
                    assigner.remove(
                        id,
                        local.values,
                    )
                }
                // Cached flags are keyed by UID, so they do not carry across a reset.
                memo.flags.clear()
                // Recent-first bounded window over the server's UIDs.
                val protect = guard.pendingUids(f.id)
                // With no saved state, UIDs already stored locally count as deleted and are left
                // out of the refetch.
                val presumedDeleted = if (state == null) local.keys else emptySet()
                val remaining =
                    fresh.allUids.filterNot { it in protect || it in presumedDeleted }.sortedDescending()
                // Sorted descending, so the window keeps the highest UIDs: a window of 2 over [9,
                // 5, 3] fetches [9, 5].
                val batch = remaining.take(config.headerWindow)
                // If the server reports no UIDNEXT, the highest known UID plus one is used: {3, 7}
                // gives 8, and an empty folder gives 1.
                val serverNext =
                    if (info.uidNext > 0) info.uidNext else ((fresh.allUids.maxOrNull() ?: 0L) + 1L)
                // resyncRemaining becomes 1 once no UIDs are left to fetch.
                val base =
                    FolderSyncState(
                        folderId = f.id,
                        uidValidity = info.uidValidity,
                        uidNext = serverNext,
                        highestModSeq = info.highestModSeq,
                        resyncRemaining = if (remaining.isEmpty()) 1L else null,
                        updatedAt = now,
                    )
                fetchAndStore(f, info.uidValidity, batch, base, notify = false)
                // The batch covered every remaining UID, so the state is saved again with
                // resyncRemaining set to 1.
                if (remaining.size <= batch.size) {
                    writer.saveFolderSyncState(
                        base.copy(
                            resyncRemaining = 1L,
                            updatedAt = clock.instant(),
                        ),
                    )
                }
                memo.lastFullSweep = now
                return
            }

            // Outside a reset, a saved state must exist, or this throws.
            val savedState = requireNotNull(state)
            // Work out which locally-mirrored messages are gone. VANISHED names them directly;
            // the absence scan covers the rest when the full UID set is known.
            // Messages with pending local changes are not removed.
            val gonePendingGuard = HashSet<Long>()
            gonePendingGuard.addAll(fresh.vanished.filter { it in local })
            val present = fresh.present
            if (present != null) {
                gonePendingGuard.addAll(local.keys.filter { it !in present })
            }
            if (gonePendingGuard.isNotEmpty()) {
                val eligible = gonePendingGuard.mapNotNull { local[it] }
                    .filterNot { guard.isPending(it) }
                assigner.remove(id, eligible)
                // Cached flags are dropped for every gone UID, even those kept because they have
                // pending changes.
                gonePendingGuard.forEach { memo.flags.remove(it) }
            }

            // Push only flag changes.
            val updates = fresh.changes.mapNotNull { c ->
                val mid = local[c.uid] ?: return@mapNotNull null
                // Flags equal to the cached value are not pushed again, and the cache is updated
                // only for pushed changes.
                if (c.uid in gonePendingGuard || guard.isPending(mid) || memo.flags[c.uid] == c.flags) return@mapNotNull null
                memo.flags[c.uid] = c.flags; mid to c.flags
            }
            if (updates.isNotEmpty()) {
                writer.updateMessages(updates.map { it.first }.toSet()) { summary -> withFlags(updates.toMap(), summary) }
            }

            if (fresh.sweep) memo.lastFullSweep = now
            val nextUid =
                if (info.uidNext > 0) {
                    info.uidNext
                } else {
                    // Without a UIDNEXT from the server, the value never drops below the saved
                    // one.
                    maxOf(
                        savedState.uidNext,
                        ((fresh.newUids.maxOrNull() ?: 0L) + 1L),
                    )
                }
            val newState =
                savedState.copy(
                    uidNext = nextUid,
                    highestModSeq = info.highestModSeq,
                    updatedAt = now,
                )
            // Skip UIDs with pending local changes.
            val toStore = fresh.newUids.filterNot { it in guard.pendingUids(f.id) }
            if (toStore.isNotEmpty()) {
                fetchAndStore(
                    f,
                    info.uidValidity,
                    toStore.sortedDescending(),
                    newState,
                    notify = true,
                )
            } else {
                // The state is still saved with no new UIDs, so highestModSeq and updatedAt
                // advance.
                writer.saveFolderSyncState(newState)
            }
        }
    }
}
