package com.zaldera.mail.core.sync

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.CorrespondentLookup
import com.zaldera.mail.core.api.InboxClassifier
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.api.SyncEvent
import com.zaldera.mail.core.api.ThreadIndex
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.thread.ConversationAssigner
import com.zaldera.mail.engine.DesktopEngine
import java.io.File
import java.time.Clock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImapMailSync(
    accounts: AccountRepository,
    store: MailStore,
    writer: MailStoreWriter,
    threads: ThreadIndex,
    classifier: InboxClassifier?,
    credentials: CredentialSource,
    engine: DesktopEngine,
    config: SyncConfig = SyncConfig(),
    network: NetworkMonitor? = null,
    private val clock: Clock = Clock.systemUTC(),
    private val correspondents: CorrespondentLookup? = null,
) : MailSync, ImapGateway {

    private val accounts = accounts
    internal val store = store
    internal val writer = writer
    private val threads = threads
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
            if (id !in syncers) {
                val syncer = AccountSyncer(account).also { it.start() }
                syncers[id] = syncer
            }
        }
    }

    companion object {
        private const val BIG_PASS = 2000

        /**
         * An edge's source message-id: the last tail id, or null when there is no tail or
         * that id is empty.
         */
        private val Edge.tailSource: String?
            get() = tail.lastOrNull()?.takeIf(String::isNotEmpty)
    }
}
