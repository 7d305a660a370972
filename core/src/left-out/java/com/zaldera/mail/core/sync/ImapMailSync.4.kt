package com.zaldera.mail.core.sync

import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.ProviderKind
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import net.thunderbird.core.common.exception.MessagingException

/**
 * IMAP implementation of [MailSync] and [ImapGateway]. Keeps one [AccountSyncer] per account.
 */
class ImapMailSync(
    private val store: MailStore,
    private val writer: MailStoreWriter,
    private val config: SyncConfig,
    private val scope: CoroutineScope,
    /** Dispatcher handed to each account's [ImapConnections]. */
    private val io: CoroutineDispatcher,
) : MailSync, ImapGateway {

    private val syncers = ConcurrentHashMap<AccountId, AccountSyncer>()

    /** Finds a folder matching one of [names], or creates one named after the first; the flag is true when it was created. */
    override suspend fun namedFolder(accountId: AccountId, names: List<String>): Pair<Folder, Boolean> {
        // The method needs at least one name because a new folder is created from the first name.
        require(names.isNotEmpty())
        val syncer = syncer(accountId)
        // An empty in-memory list falls back to the store's current folders.
        val existing = syncer.folders.ifEmpty { store.folders(accountId).first() }
        fun match(pred: (Folder) -> Boolean): Folder? = existing.firstOrNull(pred)
        fun leafOf(f: Folder) = f.name
        // Ranked name match: a top-level regular folder wins over any other folder of the same name;
        // any folder with a matching name beats creating a new one.
        for (n in names) {
            // Every name is tried as a top-level regular folder before any looser match, so a
            // later name at top level beats an earlier name that is nested.
            match { it.role == FolderRole.REGULAR && leafOf(it).equals(n, ignoreCase = true) && it.parentId == null }?.let { return it to false }
        }
        for (n in names) {
            match { leafOf(it).equals(n, ignoreCase = true) }?.let { return it to false }
        }
        // No folder matches: create the first name, under the INBOX prefix when every non-inbox
        // folder already lives under it.
        val nonInbox = existing.filter { it.role != FolderRole.INBOX }
        // A prefix is used only when at least one non-inbox folder exists and all of them share
        // it. For example, "INBOX.Sent" and "INBOX.Trash" make a new "Archive" become
        // "INBOX.Archive", while an empty list gives no prefix.
        val delimiterPrefix = listOf("INBOX.", "INBOX/").firstOrNull { p ->
            nonInbox.isNotEmpty() && nonInbox.all { it.serverId.startsWith(p) }
        } ?: ""
        val serverId = delimiterPrefix + names.first()
        val folder = Folder(
            id = FolderRoles.folderId(accountId, serverId),
            accountId = accountId,
            serverId = serverId,
            name = names.first(),
            role = FolderRole.REGULAR,
            order = (existing.maxOfOrNull { it.order } ?: 0) + 1,
            isStarred = syncer.account.provider == ProviderKind.GMAIL,
        )
        // The store is written before the in-memory list, and the new folder takes the next order:
        // max + 1, or 1 when there are no folders.
        writer.replaceFolders(accountId, existing + folder)
        syncer.folders = existing + folder
        return folder to true
    }

    /**
     * Creates [folder] on the server under its [Folder.serverId], with the special-use attribute of
     * its role. A failed `CREATE` is tolerated only if a following `LIST` shows the folder already
     * exists; otherwise the failure is rethrown.
     */
    override suspend fun createOnServer(folder: Folder) {
        val special = when (folder.role) {
            FolderRole.ARCHIVE -> "\\Archive"
            FolderRole.TRASH -> "\\Trash"
            FolderRole.JUNK -> "\\Junk"
            FolderRole.DRAFTS -> "\\Drafts"
            FolderRole.SENT -> "\\Sent"
            else -> null
        }
        onControl(folder.accountId) { session ->
            try {
                session.create(folder.serverId, special)
            } catch (e: MessagingException) {
                // Accept the failure only when the folder already exists on the server.
                if (session.list().none { it.name == folder.serverId }) throw e
            }
        }
    }

    /** Capabilities reported by the account's connections, or empty when there is no syncer for it. */
    override fun capabilities(accountId: AccountId): Set<String> =
        syncers[accountId]?.connections?.capabilities.orEmpty()

    /** The connections of [accountId]'s syncer, or `null` when no syncer runs for it. */
    fun connectionsOf(accountId: AccountId): ImapConnections? = syncers[accountId]?.connections

    inner class AccountSyncer(@Volatile var account: Account) {
        val id = account.id
        /** This account's IMAP connections. */
        val connections = ImapConnections(id, io, config.workConnections, config.disabledCapabilities) {
            // The lambda reads the volatile property on each call, so a replaced account reaches
            // the connections.
            account
        }
        /**
         * This channel is unbounded, so sending requests never suspends.
         */
        val requests = Channel<Request>(Channel.UNLIMITED)
        private var job: Job? = null
        private var idleJob: Job? = null
        private var prefetchJob: Job? = null
        private var netJob: Job? = null
        /** Last-seen folder list of the account. */
        @Volatile var folders: List<Folder> = emptyList()
        /** Per-folder in-memory memo. */
        private val memo = ConcurrentHashMap<FolderId, FolderMemo>()
        private var threadsLoaded = false
        private val knownCorrespondents = HashSet<String>()
        @Volatile private var lastSync: Instant? = null
        /** Messages stored during the current pass. */
        @Volatile private var storedThisPass = 0
        @Volatile private var stopping = false
        @Volatile private var waitingForUser = false
        private val own: Set<String> get() = (account.identities.map { it.email } + account.email).map { it.lowercase() }.toSet()

        fun start() {
            setStatus(AccountSyncStatus.Syncing(null, null))
            // Runs the request worker; a failure becomes an error status unless the syncer is stopping.
            job = scope.launch {
                // Cancelling the job throws a CancellationException that lands here; the stopping
                // flag keeps that shutdown from being reported as an error.
                try { worker() } catch (e: Exception) { if (!stopping) setStatus(errorStatus(e)) }
            }
            // Closes the pooled connections as soon as the network drops.
            netJob = scope.launch {
                NetState.connected.collect { up ->
                    if (!up && !stopping) {
                        connections.closeAll()
                    }
                }
            }
        }

        suspend fun stop() {
            // Set first, so the network collector and the worker's failure handler stand down
            // before anything is torn down.
            stopping = true
            idleJob?.cancel(); netJob?.cancel(); prefetchJob?.cancel()
            // Idle is interrupted and connections are closed before joining, so jobs blocked on
            // the server can return and the join can finish.
            connections.interruptIdle()
            connections.closeAll()
            job?.cancelAndJoin(); idleJob?.cancelAndJoin()
            requests.close()
        }
    }

}
