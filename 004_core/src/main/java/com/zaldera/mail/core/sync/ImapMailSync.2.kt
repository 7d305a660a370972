package com.zaldera.mail.core.sync

import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

// IMAP-backed sync: stops all account syncers, syncs accounts or single folders
// on request, and loads a message body, locating it first when it is not cached.
class ImapMailSync(
    internal val store: MailStore,
    private val scope: CoroutineScope,
) : MailSync, ImapGateway {

    private val syncers = ConcurrentHashMap<AccountId, AccountSyncer>()
    private val lifecycle = Mutex()
    private var watcher: Job? = null
    @Volatile
    private var firstReconcile: CompletableDeferred<Unit> = CompletableDeferred()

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

    override suspend fun syncFolder(folderId: FolderId) {
        if (watcher != null) firstReconcile.await()
        // An unknown folder, or one whose account has no syncer, returns without syncing.
        val folder = store.folder(folderId).first() ?: return
        val entry = syncers[folder.accountId] ?: return
        entry.request(Request.OneFolder(folderId, null)).await()
    }

    override fun requestFolderSync(folderId: FolderId) {
        // Unlike syncFolder, this does not wait for reconcile or for the request to finish. A
        // folder missing from every syncer's folder list is ignored.
        val syncer = syncers.values.firstNotNullOfOrNull { s -> if (s.folders.any { it.id == folderId }) s else null }
        val s = syncer ?: return
        s.request(Request.OneFolder(folderId, null))
    }

    override suspend fun loadBody(messageId: MessageId): MessageBody {
        store.body(messageId).first()?.let { return it }
        // Not cached: locate the message's summary, folder and account syncer, then fetch.
        val (summary, folder, syncer) = locate(messageId)
        return syncer.fetchBody(summary, folder)
    }
}
