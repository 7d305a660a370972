package com.zaldera.mail.core.sync

import com.fsck.k9.mail.store.imap.FlagChange
import com.fsck.k9.mail.store.imap.IdleOutcome
import com.fsck.k9.mail.store.imap.ImapSession
import com.fsck.k9.mail.store.imap.ListEntry
import com.fsck.k9.mail.store.imap.StatusInfo
import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.AuthFailureReason
import com.zaldera.mail.core.api.Classification
import com.zaldera.mail.core.api.ClassificationInput
import com.zaldera.mail.core.api.CorrespondentLookup
import com.zaldera.mail.core.api.FolderSyncState
import com.zaldera.mail.core.api.InboxClassifier
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.SyncEvent
import com.zaldera.mail.core.api.ThreadIndex
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AttachmentId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ScreenMark
import com.zaldera.mail.core.model.SortOrder
import com.zaldera.mail.core.thread.ConversationAssigner
import com.zaldera.mail.engine.DesktopEngine
import java.io.File
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import net.thunderbird.core.common.exception.MessagingException

class ImapMailSync(
    accounts: AccountRepository,
    mailStore: MailStore,
    writer: MailStoreWriter,
    threadIndex: ThreadIndex,
    classifier: InboxClassifier?,
    credentials: CredentialSource,
    engine: DesktopEngine,
    config: SyncConfig = SyncConfig(),
    network: NetworkMonitor? = null,
    private val clock: Clock = Clock.systemUTC(),
    private val correspondents: CorrespondentLookup? = null,
) : MailSync, ImapGateway {

    private val accounts = accounts
    internal val store = mailStore
    internal val writer = writer
    private val threads = threadIndex
    private val classifier = classifier
    internal val credentials = credentials
    internal val engine = engine
    private val config = config

    /**
     * SupervisorJob keeps one failing child from cancelling the watcher or the other syncers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Blocking network IO runs here, on a bounded view of the IO pool, so a blocking socket
    // call never parks the shared Default pool.
    internal val io: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(64)
    internal val network: NetworkMonitor = network ?: InterfaceNetworkMonitor(scope)
    private val syncers = ConcurrentHashMap<AccountId, AccountSyncer>()
    private val statusFlow = MutableStateFlow<Map<AccountId, AccountSyncStatus>>(emptyMap())
    /**
     * With no replay, events emitted while nobody collects are dropped. The 64 extra slots let
     * emit proceed without suspending until that many are queued for a slow collector.
     */
    private val eventFlow = MutableSharedFlow<SyncEvent>(extraBufferCapacity = 64)
    private val lifecycle = Mutex()
    private var watcher: Job? = null

    // Attachments live under the data dir the engine vends.
    internal val attachmentDir = File(this.engine.dataDir, "attachments")

    /**
     * Property initializers run in declaration order, so threads and writer are already assigned
     * here.
     */
    private val assigner = ConversationAssigner(this.threads, this.writer)

    @Volatile
    var guard: PendingGuard = PendingGuard.NONE

    override val status: StateFlow<Map<AccountId, AccountSyncStatus>> = statusFlow.asStateFlow()
    override val events: SharedFlow<SyncEvent> = eventFlow.asSharedFlow()

    // Accounts whose credentials were rejected, kept here so any UI can observe and surface them.
    private val authProblemFlow = MutableStateFlow<Map<AccountId, MailError.Authentication>>(emptyMap())
    override val authProblems: StateFlow<Map<AccountId, MailError.Authentication>> =
        authProblemFlow.asStateFlow()

    // Completes once the first reconcile has run, so a caller can await the initial sync it
    // kicked off. A fresh one is installed per start(), so a later restart does not see the
    // latch of an earlier, already completed pass.
    @Volatile
    private var firstReconcile = CompletableDeferred<Unit>()

    override fun start() {
        // A repeat call while the watcher is set returns early and keeps the current latch.
        if (watcher != null) return
        // Fresh latch per start, so a restart's awaitReconciled() waits for its own pass.
        val reconciled = CompletableDeferred<Unit>().also { firstReconcile = it }

        // Each list emission runs a full reconcile, and the lifecycle mutex keeps two passes from
        // overlapping.
        watcher = scope.launch {
            accounts.accounts.collect { list ->
                reconcile(list)
                // Signal only the first pass; later list updates must not re-fire the latch.
                if (!reconciled.isCompleted) reconciled.complete(Unit)
            }
        }
    }

    /**
     * Suspends until the first [MailSync.accounts]-driven reconcile has run. After this
     * returns, the syncers of that pass have been started.
     */
    suspend fun awaitReconciled() = firstReconcile.await()

    override suspend fun stop() {
        // The watcher is cancelled and joined before the lock, so the map is cleared only after it
        // has finished.
        watcher?.cancelAndJoin()
        watcher = null
        lifecycle.withLock {
            // Takes a snapshot so every syncer is stopped before the map is cleared.
            val all = syncers.values.toList()
            all.forEach { s -> s.stop() }
            syncers.clear()
        }
    }

    override suspend fun syncNow(accountId: AccountId?) {
        // Targets are read from the syncers map, so while a watcher runs this first waits for its
        // initial reconcile.
        if (watcher != null) firstReconcile.await()
        val targets = if (accountId != null) listOfNotNull(syncers[accountId])
        else syncers.values.toList()
        targets.map { s -> scope.launch { syncAccount(s) } }
            .joinAll()
    }

    /** One full pass of [s], awaited until its syncer has served the request. */
    private suspend fun syncAccount(s: AccountSyncer) {
        s.request(Request.Full()).await()
    }

    override suspend fun syncFolder(folderId: FolderId) {
        if (watcher != null) firstReconcile.await()
        // An unknown folder, or one whose account has no syncer, returns without syncing.
        val folder = store.folder(folderId).first() ?: return
        val entry = syncers[folder.accountId] ?: return
        entry.request(Request.OneFolder(folderId)).await()
    }

    override fun requestFolderSync(folderId: FolderId) {
        // Unlike syncFolder, this does not wait for reconcile or for the request to finish. A
        // folder missing from every syncer's folder list is ignored.
        val syncer = syncers.values.firstNotNullOfOrNull { s -> if (s.folders.any { it.id == folderId }) s else null }
        val s = syncer ?: return
        s.request(Request.OneFolder(folderId))
    }

    override suspend fun loadBody(messageId: MessageId): MessageBody {
        store.body(messageId).first()?.let { return it }
        // Not cached: locate the message's summary, folder and account syncer, then fetch.
        val (summary, folder, syncer) = locate(messageId)
        return syncer.fetchBody(summary, folder)
    }

    override suspend fun loadAttachment(attachmentId: AttachmentId): Path {
        // An unparsable id reports no account, because none can be known yet.
        val (messageId, partId) = MessageMapping.parseAttachmentId(attachmentId)
            ?: throw MailException(MailError.NotFound(null, "adjunto $attachmentId"))
        val (summary, folder, s) = locate(messageId)
        return s.fetchAttachment(summary, partId, folder)
    }

    // Resuelve el mensaje, su carpeta y el syncer de su cuenta; exige que ya tenga UID.
    private suspend fun locate(messageId: MessageId): Triple<MessageSummary, Folder, AccountSyncer> {
        val summary = store.message(messageId).first()
            ?: throw MailException(MailError.NotFound(null, "mensaje"))
        val folder = store.folder(summary.folderId).first()
            ?: throw MailException(MailError.NotFound(summary.accountId, "carpeta"))
        val s = syncers[summary.accountId]
            ?: throw MailException(MailError.NotFound(summary.accountId, "cuenta"))
        // The account lookup runs first, so a missing syncer is reported before a message without
        // a UID.
        if (summary.uid == null) {
            throw MailException(MailError.NotFound(summary.accountId, "mensaje a\u00fan no est\u00e1 en el servidor"))
        }
        return Triple(summary, folder, s)
    }

    // Sin syncer: si la cuenta est\u00e1 habilitada la sincronizaci\u00f3n est\u00e1 en pausa; si no, no se sincroniza.
    private fun syncer(accountId: AccountId): AccountSyncer =
        syncers[accountId] ?: throw MailException(
            if (accounts.account(accountId)?.enabled == true) {
                MailError.Network(accountId, "sincronizaci\u00f3n en pausa")
            } else {
                MailError.NotFound(accountId, "cuenta no sincronizada")
            },
        )

    override suspend fun <T> onControl(accountId: AccountId, block: (ImapSession) -> T): T {
        val s = syncer(accountId)
        return s.guarded { s.onControl(block) }
    }

    override suspend fun <T> onWork(accountId: AccountId, retry: Boolean, block: (ImapSession) -> T): T {
        val s = syncer(accountId)
        return s.guarded { s.onWork(retry, block) }
    }

    override suspend fun roleFolder(accountId: AccountId, role: FolderRole): Pair<Folder, Boolean> {
        val s = syncer(accountId)
        // The syncer's list is empty until folders are listed, so the stored folders are used
        // instead.
        val folders = s.folders.ifEmpty { store.folders(accountId).first() }
        // The second value tells the caller whether the folder was just created; it is false for
        // an existing one.
        folders.firstOrNull { it.role == role }?.let { return it to false }
        // En Gmail el archivo es "Todos": no se crea una carpeta aparte.
        if (role == FolderRole.ARCHIVE && s.account.provider == ProviderKind.GMAIL) {
            folders.firstOrNull { it.role == FolderRole.ALL }?.let { return it to false }
        }
        val base = when (role) {
            FolderRole.ARCHIVE -> "Archive"
            FolderRole.TRASH -> "Trash"
            FolderRole.JUNK -> "Junk"
            FolderRole.DRAFTS -> "Drafts"
            FolderRole.SENT -> "Sent"
            else -> throw IllegalArgumentException("no se crea una carpeta con papel $role")
        }
        // Si todas las carpetas salvo INBOX cuelgan de INBOX, la nueva tambi\u00e9n.
        val nonInbox = folders.filter { it.role != FolderRole.INBOX }
        // A prefix applies only if every non-INBOX folder has it. "INBOX." is tried before
        // "INBOX/". With no other folders there is no prefix. For example, "INBOX.Sent" and
        // "INBOX.Drafts" give "INBOX.Archive".
        val prefix = listOf("INBOX.", "INBOX/").firstOrNull { p ->
            nonInbox.isNotEmpty() && nonInbox.all { it.serverId.startsWith(p) }
        } ?: ""
        val serverId = prefix + base
        // The new folder sorts after the others, at the highest existing order plus one, or 1 when
        // there are no folders.
        val folder = Folder(
            FolderRoles.folderId(accountId, serverId),
            accountId,
            serverId,
            base,
            role,
            order = (folders.maxOfOrNull { it.order } ?: 0) + 1,
        )
        // The store is written before the cached list, so if replaceFolders throws, s.folders
        // keeps its old contents.
        writer.replaceFolders(accountId, folders + folder)
        s.folders = folders + folder
        return folder to true
    }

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
            isLabel = syncer.account.provider == ProviderKind.GMAIL,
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
    internal fun connectionsOf(accountId: AccountId): ImapConnections? = syncers[accountId]?.connections

    /**
     * Re-derives the live syncer set from the desired account list.
     *
     * The start-stop matching is keyed on the account's identity (its id) *plus its
     * connection settings*: a settings change re-creates the syncer, while an unchanged
     * account keeps its running syncer. Removals and disables update the status map here.
     */
    private suspend fun reconcile(list: List<Account>) = lifecycle.withLock {
        // Disabled accounts are left out here, so they are torn down like removed ones. If two
        // accounts share an id, the later one in the list wins.
        val desired = list.filter { it.enabled }.associateBy { it.id }

        // Tear down removed/changed accounts.
        for ((id, syncer) in syncers.toMap()) {
            val want = desired[id]
            // Only the connection settings decide a restart; any other change to the account keeps
            // the running syncer and just swaps its snapshot below.
            if (want == null || want.incoming != syncer.account.incoming || want.outgoing != syncer.account.outgoing) {
                // Removing the entry first lets the start loop below see the id as absent and
                // start a fresh syncer from the new settings in this same pass.
                syncers.remove(id)
                syncer.stop()
                // A changed account is restarted by the loop below, so its status entry is left
                // alone here.
                if (want == null) {
                    statusFlow.update { current ->
                        // A disabled (still-present) account reports Disabled; a removed
                        // one is dropped from the map entirely.
                        if (list.any { it.id == id }) current + (id to AccountSyncStatus.Disabled) else current - id
                    }
                }
            } else if (want != syncer.account) {
                // Connection settings unchanged (so the live loop keeps running), but the
                // account itself changed — refresh the held snapshot.
                syncer.account = want
            }
        }

        // Start newly added (or re-added) accounts.
        for ((id, account) in desired) {
            // An id still in the map keeps its running syncer; only missing ids get a new one.
            if (!syncers.containsKey(id)) {
                val syncer = AccountSyncer(account).also { it.start() }
                syncers[id] = syncer
            }
        }
    }

    /**
     * Sync state and work for one account: its connections, its folder list, its request queue
     * and its IDLE job. [account] is volatile: the instance may be reused with a reloaded
     * account, so it must see the current value.
     */
    internal inner class AccountSyncer(@Volatile var account: Account) {
        val id = account.id
        /** This account's IMAP connections. */
        val connections = ImapConnections(id, io, config.workConnections, config.disabledCapabilities) {
            // The lambda reads the volatile property on each call, so a replaced account reaches
            // the connections.
            engine.imapStore(
                EngineSettings.imap(account, credentials),
                EngineSettings.oauthProvider(account, credentials),
                "sync",
            )
        }
        val requests = Channel<Request>(Channel.BUFFERED)
        private var job: Job? = null
        private var idleJob: Job? = null
        private var prefetchJob: Job? = null
        private var netJob: Job? = null
        /** Last folder list built by [refreshFolders]. */
        @Volatile var folders: List<Folder> = emptyList()
        @Volatile var lastSync: Instant? = null
        /** Per-folder in-memory memo. */
        private val memo = ConcurrentHashMap<FolderId, FolderMemo>()
        /** Whether [loadThreads] has already completed. */
        private var threadsLoaded = false
        /** Lowercased addresses this account has sent to; only filled when no
         * [correspondents] lookup is set. */
        private val knownCorrespondents = HashSet<String>()
        /** Messages stored this pass. */
        @Volatile
        var storedThisPass: Int = 0; private set
        // Checked by the IDLE loop so it ends once the syncer is stopping.
        @Volatile var stopping: Boolean = false
        @Volatile var waitingForUser: Boolean = false
        private val own: Set<String> get() = (account.identities.map { it.email } + account.email).map { it.lowercase() }.toSet()

        // What the attachment download (FetchAttachment.kt) reads from the sync it belongs to.
        internal val store: MailStore get() = this@ImapMailSync.store
        internal val writer: MailStoreWriter get() = this@ImapMailSync.writer
        internal val io: CoroutineDispatcher get() = this@ImapMailSync.io
        internal val attachmentDir: File get() = this@ImapMailSync.attachmentDir

        fun start() {
            setStatus(AccountSyncStatus.Syncing(null, null))
            // Runs the request worker; a failure becomes an error status unless the syncer is stopping.
            job = scope.launch {
                // Cancelling the job throws a CancellationException that lands here; the stopping
                // flag keeps that shutdown from being reported as an error.
                try { run() } catch (e: Exception) { if (!stopping) setStatus(errorStatus(e)) }
            }
            // Closes the pooled connections as soon as the network drops.
            netJob = scope.launch {
                network.online.collect { up ->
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

        /** The status a failed worker leaves behind. */
        private fun errorStatus(e: Exception): AccountSyncStatus =
            AccountSyncStatus.Error(MailErrors.from(e, id), clock.instant())

        /** Runs [block] on the account's control connection (user actions). */
        suspend fun <T> onControl(block: (ImapSession) -> T): T = connections.control(block = block)

        /** Runs [block] on one of the account's work connections. */
        suspend fun <T> onWork(retry: Boolean, block: (ImapSession) -> T): T = connections.work(retry, block)

        fun request(r: Request): CompletableDeferred<Unit> {
            // If the request cannot be queued because the buffer is full or the channel is closed,
            // the deferred is completed at once so the caller never waits forever. It then returns
            // without a sync having run.
            if (requests.trySend(r).isFailure) r.done.complete(Unit)
            return r.done
        }

        fun setStatus(s: AccountSyncStatus) {
            statusFlow.update { it + (id to s) }
            // Un estado Idle borra el problema de autenticación pendiente de la cuenta.
            if (s is AccountSyncStatus.Idle) {
                authProblemFlow.update { if (id in it) it - id else it }
            }
        }

        /**
         * Ejecuta una operación del cliente. Propaga la cancelación y los errores ya tipados;
         * envuelve el resto en un MailException con su MailError.
         */
        suspend fun <T> guarded(block: suspend () -> T): T = try {
            block()
        } catch (ce: CancellationException) {
            throw ce
        } catch (me: MailException) {
            throw me
        } catch (e: Exception) {
            throw MailException(MailErrors.from(e, id), e)
        }

        suspend fun run() {
            val backoff = Backoff(config.backoffInitial, config.backoffMax)
            // The first pass is always a full one.
            var next: Request = Request.Full()
            while (scope.isActive && !stopping) {
                val batch = mutableListOf(next)
                // Drains every queued request into one batch, so a burst of requests is served by
                // a single pass.
                while (true) { val r = requests.tryReceive().getOrNull() ?: break; batch.add(r) }
                try {
                    // Being offline goes through the error and backoff path.
                    if (!network.online.value) throw MailException(MailError.Network(id, "sin red"))
                    when {
                        // A Full request outranks everything else. Only a batch with no Poll syncs
                        // just the named folders, once each, skipping ids no longer in folders.
                        batch.any { it is Request.Full } -> pass(full = true)
                        batch.none { it is Request.Poll } ->
                            batch.filterIsInstance<Request.OneFolder>().map { it.folderId }.distinct().forEach { fid ->
                                val folder = folders.find { it.id == fid } ?: return@forEach
                                syncFolderSafely(folder, backfill = true)
                            }
                        else -> pass(full = false)
                    }
                    backoff.reset(); waitingForUser = false; lastSync = clock.instant()
                    setStatus(AccountSyncStatus.Idle(lastSync))
                    ensureIdle()
                    batch.forEach { it.done.complete(Unit) }
                    // A timeout turns into a Poll, so a pass runs at least once every
                    // pollInterval.
                    next = withTimeoutOrNull(config.pollInterval.toMillis()) { requests.receive() } ?: Request.Poll()
                } catch (ce: kotlinx.coroutines.CancellationException) {
                    // Cancelado: completar el lote y propagar la cancelación, sin reintentar.
                    batch.forEach { it.done.complete(Unit) }
                    throw ce
                } catch (e: Exception) {
                    // Waiters are released even on failure, so completion does not mean success.
                    batch.forEach { it.done.complete(Unit) }
                    val err = MailErrors.from(e, id)
                    // A null from onError ends the loop for good.
                    next = onError(err, backoff) ?: return
                }
            }
        }

        /** Ante un error de cuenta, pausa por la vía que corresponde y espera al próximo Request. */
        suspend fun onError(err: MailError, backoff: Backoff): Request? {
            when (err) {
                is MailError.Authentication -> {
                    // La sesión quedó rechazada: se invalidan las conexiones para que la
                    // siguiente pasada abra sesiones nuevas.
                    connections.invalidate()
                    // Con OAuth, un rechazo sin causa conocida se trata como token rechazado.
                    val oauth = account.incoming.auth == AuthMethod.OAUTH2 ||
                        account.outgoing.auth == AuthMethod.OAUTH2
                    val reported =
                        if (oauth && err.reason == AuthFailureReason.UNKNOWN) {
                            err.copy(reason = AuthFailureReason.TOKEN_REJECTED)
                        } else {
                            err
                        }
                    // Diagnóstico: se registra solo cuando cambia el problema.
                    if (authProblemFlow.value[id] != reported) {
                        // The comparison runs before the update below, so an unchanged problem is
                        // not logged again.
                        System.err.println(
                            "1B Mail: ${account.email}: inicio de sesión rechazado " +
                                "(${reported.reason}${if (oauth) ", OAuth" else ""}): ${reported.detail.take(200)}",
                        )
                    }
                    authProblemFlow.update { it + (id to reported) }
                    // El evento Failed se emite una sola vez mientras se espera al usuario.
                    setStatus(AccountSyncStatus.AuthRequired)
                    // Failed is emitted only while waitingForUser is still false, so repeated
                    // failures send no new event.
                    if (!waitingForUser) eventFlow.tryEmit(SyncEvent.Failed(reported))
                    waitingForUser = true
                    // Espera una petición hasta 30 min; sin ella, reintenta con Full.
                    return withTimeoutOrNull(Duration.ofMinutes(30).toMillis()) { requests.receive() } ?: Request.Full()
                }
                is MailError.Certificate -> {
                    // Certificado no confiable: se cierran las conexiones y se espera a la
                    // próxima petición, sin reintentos.
                    connections.closeAll()
                    // The reported host and port are always those of the incoming server.
                    val pending = err.copy(host = account.incoming.host, port = account.incoming.port)
                    setStatus(AccountSyncStatus.Error(pending, clock.instant()))
                    if (!waitingForUser) eventFlow.tryEmit(SyncEvent.Failed(pending))
                    waitingForUser = true
                    // There is no timeout here: the account stays paused until a request arrives.
                    return requests.receive()
                }
                is MailError.Network -> {
                    connections.closeAll()
                    // Being offline is shown as Offline rather than as an error; both cases still
                    // wait for the backoff below.
                    val st = if (network.online.value) {
                        AccountSyncStatus.Error(err, clock.instant())
                    } else {
                        AccountSyncStatus.Offline
                    }
                    setStatus(st)
                }
                else -> {
                    // Otro error: se reintenta tras el backoff; una petición lo adelanta.
                    setStatus(AccountSyncStatus.Error(err, clock.instant()))
                }
            }
            // A request that arrives during the wait is returned at once; if none arrives, the
            // result is a full pass.
            val wait = backoff.next()
            return withTimeoutOrNull(wait.toMillis()) { requests.receive() } ?: Request.Full()
        }

        /**
         * Una pasada: lista carpetas con su STATUS, sincroniza las que cambiaron, completa el
         * historial y lanza la precarga.
         */
        suspend fun pass(full: Boolean) {
            // This must be read before refreshFolders fills the list, or the first pass would look
            // like a later one.
            val firstRun = folders.isEmpty()
            if (firstRun || full) {
                // Progreso indeterminado hasta conocer las carpetas.
                setStatus(AccountSyncStatus.Syncing(null, null))
            }

            // Lista de carpetas y STATUS de cada una en la conexión de control.
            val (entries, statuses) = connections.control { s -> listFolders(s) }
            refreshFolders(entries)
            loadThreads()

            val order = syncOrder()

            for ((idx, folder) in order.withIndex()) {
                val diskStatus = statuses[folder.serverId]
                // A new memo has no status, so a folder's first pass is never skipped.
                val memo = memo.getOrPut(folder.id) { FolderMemo() }

                // Barrido completo de banderas cada fullFlagSweepInterval.
                val sweepDue = Duration.between(memo.lastFullSweep, clock.instant()) >= config.fullFlagSweepInterval
                // Estado sin cambios desde la pasada anterior y sin barrido pendiente: se omite la carpeta.
                val noLocalChanges = !full && diskStatus != null && memo.status != null &&
                    diskStatus == memo.status && !sweepDue

                if (!noLocalChanges) {
                    // Progress is the share of folders already started, e.g. index 3 of 10 gives
                    // 0.3; it never reaches 1.0 inside the loop.
                    if (full || firstRun) setStatus(AccountSyncStatus.Syncing(folder.name, idx.toFloat() / order.size))
                    // Recorded before the sync; a folder failure clears it again, so the next pass
                    // cannot skip the folder. With no STATUS from the server, the memo stays as it was.
                    if (diskStatus != null) memo.status = diskStatus
                    syncFolderSafely(folder, false)
                }
            }

            // Historial siempre.
            backfillAll(order)

            // Tras muchas escrituras, el almacén libera memoria; un fallo aquí no interrumpe la pasada.
            if (storedThisPass >= BIG_PASS) {
                // runCatching swallows any failure, so the counter below is still reset.
                runCatching { writer.releaseMemory() }
            }
            // The counter is reset on every pass, so the BIG_PASS threshold counts writes within a
            // single pass.
            storedThisPass = 0

            // Only one prefetch runs at a time; if the previous one is still active, this pass
            // launches none.
            if (prefetchJob?.isActive != true) {
                prefetchJob = scope.launch { prefetch(order) }
            }
        }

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
            if (norm(folders) != norm(known)) {
                writer.replaceFolders(id, folders)
            }
            // This is assigned only after the write succeeds.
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
                memo[f.id]?.status = null
                val err = MailErrors.from(e, id)
                // Connection and transport failures are not a per-folder problem.
                if (MailErrors.isConnectionProblem(e) || err is MailError.Authentication ||
                    err is MailError.Certificate || err is MailError.Network) throw e
                // The message is prefixed with the folder's server id. tryEmit never suspends, so
                // the event is dropped if the flow can't take it.
                eventFlow.tryEmit(SyncEvent.Failed(MailError.Server(id,
                    "${f.serverId}: ${(err as? MailError.Server)?.detail ?: err}", true)))
            }
        }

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
                // oldestSyncedUid becomes 1 (history complete) once no UIDs are left to fetch.
                val base =
                    FolderSyncState(
                        folderId = f.id,
                        uidValidity = info.uidValidity,
                        uidNext = serverNext,
                        highestModSeq = info.highestModSeq,
                        oldestSyncedUid = if (remaining.isEmpty()) 1L else null,
                        lastSync = now,
                    )
                fetchAndStore(f, info.uidValidity, batch, base, notify = false)
                // The batch covered every remaining UID, so the state is saved again with
                // oldestSyncedUid set to 1.
                if (remaining.size <= batch.size) {
                    writer.saveFolderSyncState(
                        base.copy(
                            oldestSyncedUid = 1L,
                            lastSync = clock.instant(),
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
                writer.updateMessages(updates.map { it.first }.toSet()) { summary -> withServerFlags(updates.toMap(), summary) }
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
                    lastSync = now,
                )
            // Skip UIDs with pending local changes, and UIDs a local row holds by now: `local` was
            // read before the server round trips, and a move into this folder may have recorded
            // its new UID on the moved row since (the queue's afterMove).
            val held = writer.messageIdsByUid(f.id)
            val toStore = fresh.newUids.filterNot { it in guard.pendingUids(f.id) || it in held }
            if (toStore.isNotEmpty()) {
                fetchAndStore(
                    f,
                    info.uidValidity,
                    toStore.sortedDescending(),
                    newState,
                    notify = true,
                )
            } else {
                // The state is still saved with no new UIDs, so highestModSeq and lastSync
                // advance.
                writer.saveFolderSyncState(newState)
            }
        }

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
                val headers = connections.work { session -> fetchHeaders(f, uidValidity, chunk, session) }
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
                                trayAmount = cls?.amount,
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
                    lastSync = clock.instant(),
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

        // Asigna conversaciones, guarda el estado de la carpeta y devuelve los resúmenes con su conversación.
        suspend fun storeRecords(records: List<MessageRecord>, state: FolderSyncState): List<MessageSummary> {
            val assigned = assigner.upsert(id, records, own)
            // Runs only after upsert succeeds, so a failed assignment leaves the stored state
            // unchanged.
            writer.saveFolderSyncState(state)
            return records.map { r ->
                assigned[r.summary.id]?.let { r.summary.copy(conversationId = it) } ?: r.summary
            }
        }

        // Asegura que la carpeta esté SELECCIONADA en esta sesión, verificando UIDVALIDITY.
        private fun ensureSelected(s: ImapSession, f: Folder, uidValidity: Long) {
            val sel = s.selected
            if (sel == null || sel.name != f.serverId) {
                val info = s.select(f.serverId, true)  // reabrir read-only
                // UIDVALIDITY is checked only when reselecting. An already-selected folder is not
                // rechecked.
                if (info.uidValidity != uidValidity)
                    throw MessagingException("UIDVALIDITY de ${f.serverId} cambió durante la sincronización")
            }
        }

        /** Descarga TODO el historial restante, carpeta por carpeta en [order]. Saltea carpetas ya completadas. */
        suspend fun backfillAll(order: List<Folder>) {
            val pending = order.filter { f ->
                val st = writer.folderSyncState(f.id)
                // A folder stays pending when it has no saved state or its oldest synced UID is
                // above 1. A value of 500 means older mail remains, and 1 means the folder is
                // complete.
                st?.oldestSyncedUid == null || st.oldestSyncedUid!! > 1L
            }
            if (pending.isEmpty()) return
            pending.forEachIndexed { i, f ->
                setStatus(AccountSyncStatus.Syncing(f.name, i.toFloat() / pending.size))
                // Cancellation is rethrown first so the generic catch cannot swallow it. Other
                // non-connection errors skip only this folder.
                try { backfillFolder(f, Int.MAX_VALUE) } catch (ce: CancellationException) { throw ce }
                  catch (e: Exception) { if (MailErrors.isConnectionProblem(e)) throw e }  // problema de conexión: tumba el backfill entero. Si no, saltar
            }
        }

        /**
         * Historical backfill for one folder: fetches headers strictly older than what is already
         * synced, at most [maxWindows] header windows per call. Resumable across calls via
         * [FolderSyncState.oldestSyncedUid].
         */
        suspend fun backfillFolder(f: Folder, maxWindows: Int) {
            // A folder without sync state has nothing to backfill, so the server is never
            // contacted.
            val st = writer.folderSyncState(f.id) ?: return
            val oldest = st.oldestSyncedUid
            if (oldest != null && oldest <= 1) return // already at the start of the mailbox
            // Every UID below the oldest synced one (all of them when nothing is synced yet).
            val older = connections.work(block = backfillFolder(f, st, oldest))
            val local = writer.messageIdsByUid(f.id).keys
            // UIDs already stored or still pending are skipped so they are not fetched twice.
            val pending = guard.pendingUids(f.id)
            // The cap is computed in Long because maxWindows times headerWindow can exceed
            // Int.MAX_VALUE; it is then clamped back to Int. Newest first, so the cap keeps the
            // UIDs nearest to what is already synced.
            val todo = older
                .filter { it !in local && it !in pending }
                .sortedDescending()
                .take(minOf(maxWindows.toLong() * config.headerWindow, Int.MAX_VALUE.toLong()).toInt())

            fetchAndStore(f, st.uidValidity, todo, base = st, notify = false)

            // Only when the cap left nothing out has the folder been backfilled to its start.
            // Re-read the state fetchAndStore may have updated before marking it complete.
            val remaining = older.filter { it !in local && it !in pending }
            // When the cap dropped some candidates, return without marking the folder complete, so
            // the next call resumes.
            val capped = todo.size < remaining.size
            if (capped) return
            val latest = writer.folderSyncState(f.id) ?: return
            writer.saveFolderSyncState(latest.copy(oldestSyncedUid = 1))
        }

        /**
         * Starts the IDLE loop for this account unless it is already running or the syncer is
         * stopping.
         */
        private fun ensureIdle() {
            // A finished job is no longer active, so a new loop can be launched; a running one is
            // never duplicated.
            if (idleJob?.isActive == true || stopping) return
            idleJob = scope.launch { idleLoop() }
        }

        /**
         * IDLEs on the inbox, falling back to polling when the server lacks IDLE; backs off on
         * failure.
         */
        private suspend fun idleLoop() {
            val backoff = Backoff(config.backoffInitial, config.backoffMax)
            while (scope.isActive && !stopping) {
                val inbox = folders.firstOrNull { it.role == FolderRole.INBOX }
                // A missing inbox or being offline waits 5 s without counting as a failure.
                if (inbox == null || !network.online.value) {
                    delay(5_000)
                    continue
                }
                try {
                    // The session side IDLEs until the syncer stops; false when the server has no IDLE.
                    val idled = connections.idle(idleLoop(inbox))
                    if (!idled) {
                        // No IDLE → coarse poll. Calm on purpose (~2 min): IDLE is the primary
                        // path, so this only needs to be a slow safety net, not a foreground watcher.
                        delay(Duration.ofMinutes(2).toMillis())
                        request(Request.OneFolder(inbox.id))
                    }
                    backoff.reset()
                } catch (e: CancellationException) {
                    // Rethrown so cancellation ends the loop instead of being handled as a
                    // failure.
                    throw e
                } catch (e: Exception) {
                    if (stopping) return // teardown, not a connection fault
                    // Only network errors queue a full sync; every failure waits out the next
                    // backoff step.
                    if (MailErrors.from(e, id) is MailError.Network) request(Request.Full()) // exp. backoff below
                    delay(backoff.next().toMillis())
                }
            }
        }

        /**
         * Persists a fetched body together with its preview and any content refinement of the
         * summary, so it is cached locally and readable offline.
         */
        suspend fun saveBody(summary: MessageSummary, body: MessageBody) {
            val preview = MessageMapping.previewFrom(body.plain, body.html)
            // Content refinement only for summaries that already have a tab; a classifier failure
            // leaves the summary unrefined.
            val refined = if (summary.tab != null) {
                runCatching { classifier?.refine(summary, body) }.getOrNull()
            } else {
                null
            }
            writer.transaction {
                putBody(body)
                // The summary takes the refinement and the preview in the same transaction, so a
                // cached body never exists without them.
                updateMessages(listOf(summary.id)) { (refined ?: it).copy(preview = preview) }
            }
        }

        /** Selects [folder] read-only unless it is already the selected mailbox. */
        internal fun selectForRead(s: ImapSession, folder: Folder) {
            if (s.selected?.name != folder.serverId) {
                s.select(folder.serverId, true)
            }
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
                val recent = store.conversations(ConversationQuery(mailbox = MailboxSelector.InFolder(folder.id), sort = SortOrder.NEWEST_FIRST, threaded = false), remaining).first().map { it.latest }.takeWhile { it.date >= since }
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
        private fun withServerFlags(raw: Map<MessageId, Set<String>>, s: MessageSummary): MessageSummary =
            raw[s.id]?.let { MessageMapping.applyServerFlags(s, it) } ?: s

        /** Fetches the sync headers of [chunk] from [f], one UID set at a time. */
        private fun fetchHeaders(f: Folder, uidValidity: Long, chunk: List<Long>, s: ImapSession) =
            run {
                ensureSelected(s, f, uidValidity)
                ImapSession.uidSets(chunk).flatMap { set -> s.fetchHeaders(set, SYNC_HEADER_FIELDS) }
            }

        /** UIDs anteriores a [oldest] (todos si aún no hay ninguno) para el relleno hacia atrás. */
        private fun backfillFolder(f: Folder, st: FolderSyncState, oldest: Long?): (ImapSession) -> List<Long> =
            { s ->
                ensureSelected(s, f, st.uidValidity)
                when {
                    // With no UID known yet, the whole mailbox is taken.
                    oldest == null -> s.uidSearch("ALL")
                    // For example, oldest = 100 searches UID 1:99. The filter keeps only UIDs
                    // strictly below oldest, whatever the server returns. When oldest is 1 or
                    // less, no smaller UID exists.
                    oldest > 1L -> s.uidSearch("UID 1:${oldest - 1L}").filter { it < oldest }
                    else -> emptyList()
                }
            }

        /** IDLE sobre la Bandeja de entrada hasta que se pida parar; `false` si el servidor no admite IDLE. */
        private fun idleLoop(inbox: Folder): (ImapSession) -> Boolean =
            { s ->
                if (!s.has("IDLE")) {
                    false
                } else {
                    s.select(inbox.serverId, true)
                    // The flag is checked only after each idle call returns, so a stop waits for
                    // the current call to end.
                    while (!stopping) {
                        val outcome = s.idle(config.idleRefresh.toMillis())
                        if (outcome == IdleOutcome.CHANGED) {
                            // Only CHANGED queues work, and it syncs the inbox alone. Any other
                            // outcome just idles again.
                            request(Request.OneFolder(inbox.id))
                        }
                    }
                    true
                }
            }
    }

    companion object {
        private const val BIG_PASS = 2000

        /**
         * Lowercase hex with two digits per byte, 40 characters in total.
         */
        internal fun sha1(s: String): String =
            MessageDigest.getInstance("SHA-1")
                .digest(s.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /** Nombre de fichero seguro: sin caracteres reservados ni de control, sin puntos iniciales,
         *  a lo sumo 150 caracteres. */
        internal fun safeName(name: String): String =
            name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")
                .trim()
                .trimStart('.')
                .take(150)
                .ifEmpty { "adjunto" }
    }

    /**
     * Estado recordado de un buzón entre sesiones.
     */
    private class FolderMemo(
        /** Último STATUS conocido del buzón. */
        var status: StatusInfo? = null,
        /** Marca del último barrido completo de este buzón; EPOCH = ninguno todavía. */
        var lastFullSweep: Instant = Instant.EPOCH,
        /** Banderas por UID del buzón. */
        val flags: UidFlags = UidFlags(),
    )

    internal sealed class Request {
        /**
         * Each request carries its own deferred, so a caller can await that one request being
         * done.
         */
        val done: CompletableDeferred<Unit> = CompletableDeferred()

        class Full : Request()

        class Poll : Request()

        class OneFolder(val folderId: FolderId) : Request()
    }
}
