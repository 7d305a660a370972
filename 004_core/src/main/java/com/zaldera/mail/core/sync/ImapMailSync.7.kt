package com.zaldera.mail.core.sync

import com.fsck.k9.mail.store.imap.ListEntry
import com.zaldera.mail.core.api.CorrespondentLookup
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.api.SyncEvent
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.thread.ConversationAssigner
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

class ImapMailSync(
    internal val store: MailStore,
    internal val writer: MailStoreWriter,
    private val config: SyncConfig,
    /** Optional address book lookup for correspondents. */
    private val correspondents: CorrespondentLookup? = null,
    private val eventFlow: MutableSharedFlow<SyncEvent>,
    private val assigner: ConversationAssigner,
) : MailSync, ImapGateway {

    /** Sync state and work for one account. */
    internal inner class AccountSyncer(
        @Volatile private var account: Account,
        private val id: String,
        private val connections: ImapConnections,
    ) {
        /** Last folder list built by [refreshFolders]. */
        @Volatile private lateinit var folders: List<Folder>
        /** Whether [loadThreads] has already completed. */
        private var threadsLoaded = false
        /** Lowercased addresses this account has sent to; only filled when no
         * [correspondents] lookup is set. */
        private val knownCorrespondents = HashSet<String>()

        /** Folders to sync, ordered by role. */
        private fun syncOrder(): List<Folder> {
            // Roles missing from this list, such as ALL or FLAGGED, get rank 7 (the list size) and
            // sort after TRASH. Within one rank, the folder with server id "INBOX" comes first
            // because false sorts before true.
            val roleRank = listOf(FolderRole.INBOX, FolderRole.SENT, FolderRole.DRAFTS,
                FolderRole.ARCHIVE, FolderRole.REGULAR, FolderRole.JUNK, FolderRole.TRASH)
            return folders
                // The outbox is not synced here.
                .filter { it.role != FolderRole.OUTBOX }
                // Virtual folders only sync when enabled in the config.
                .filter {
                    config.syncVirtualFolders ||
                        (it.role != FolderRole.ALL && it.role != FolderRole.FLAGGED)
                }
                // Unsubscribed regular folders are skipped; other roles always sync.
                .filter { it.isSubscribed || it.role != FolderRole.REGULAR }
                .sortedWith(compareBy(
                    { roleRank.indexOf(it.role).takeIf { r -> r >= 0 } ?: roleRank.size },
                    { it.serverId != "INBOX" },
                ))
        }

        suspend fun refreshFolders(entries: List<ListEntry>) {
            val known = store.folders(id).first()
            // Gmail extensions are assumed for Gmail accounts even when the capability is not
            // advertised.
            val xGmExt = "X-GM-EXT-1" in connections.capabilities ||
                account.provider == ProviderKind.GMAIL
            // Pending folders are appended after the live ones, so they sort after them within the
            // same role.
            val folders = FolderRoles.buildFolders(id, entries, xGmExt, existing = known).let { live ->
                // Keep locally pending folders that the server listing doesn't contain yet.
                guard.pendingFolders(id)
                    // Match by server id.
                    .filter { p -> live.none { it.serverId == p.serverId } }
                    .fold(live) { acc, f -> acc + f }
            }
            // Only rewrite the stored folder list when it actually changed.
            if (refreshFoldersNorm(folders) != refreshFoldersNorm(known)) {
                writer.replaceFolders(id, folders)
            }
            // This is assigned only after the write succeeds. Calling syncOrder before the first
            // refresh throws, because folders is lateinit.
            this.folders = folders
        }

        suspend fun loadThreads() {
            // The flag is set only after a full run, so a run that throws is repeated on the next
            // call.
            if (threadsLoaded) return
            // Failures while seeding the assigner are ignored.
            runCatching {
                assigner.upsert(id, emptyList(), own)
            }
            // With a correspondent lookup, no seed from Sent is needed.
            if (correspondents != null) {
                threadsLoaded = true
                return
            }
            // Seed known correspondents from the participants of cached Sent messages,
            // excluding the account's own addresses.
            writer.threadingHeaders(id)
                .mapNotNull { it.second.takeIf { h -> h.folderRole == FolderRole.SENT } }
                .forEach { headers -> headers.participants.forEach {
                    knownCorrespondents += it.email.lowercase()
                } }
            // Entries are lowercased, so an own address is only removed if it is stored in
            // lowercase.
            knownCorrespondents.removeAll(own)
            threadsLoaded = true
        }

        /** Syncs one folder (and backfills it when asked) so that one failing folder
         * doesn't abort the pass: other failures are reported as [SyncEvent.Failed].
         * Cancellation and connection, authentication, certificate and network errors
         * still propagate. */
        suspend fun syncFolderSafely(f: Folder, backfill: Boolean) {
            try {
                syncFolder(f)
                // A limit of Int.MAX_VALUE means no limit. Backfill runs only after syncFolder
                // succeeds.
                if (backfill) backfillFolder(f, Int.MAX_VALUE)
            } catch (e: CancellationException) {
                // This must come before the general catch so that cancelling the coroutine is
                // never reported as a folder failure.
                throw e
            } catch (e: Exception) {
                val err = MailErrors.from(e, id)
                // Connection and transport failures are not a per-folder problem.
                if (MailErrors.isConnectionProblem(e) || err is MailError.Authentication ||
                    err is MailError.Certificate || err is MailError.Network) throw e
                // The message is prefixed with the folder's server id. tryEmit never suspends, so
                // the event is dropped if the flow can't take it.
                eventFlow.tryEmit(SyncEvent.Failed(MailError.Server(id,
                    "${f.serverId}: ${(err as? MailError.Server)?.detail ?: err}", true, null)))
            }
        }
    }
}
