package com.zaldera.mail.core.sync

import com.zaldera.mail.core.api.FolderSyncState
import com.zaldera.mail.core.api.InboxClassifier
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageSummary
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ImapMailSync(
    /** Offline-first store the syncer persists into. */
    private val writer: MailStoreWriter,
    private val classifier: InboxClassifier? = null,
    private val config: SyncConfig = SyncConfig(),
    /** Scope the per-account IDLE loops run in; the loops end when it is cancelled. */
    private val scope: CoroutineScope,
    internal val network: NetworkMonitor,
) : MailSync, ImapGateway {

    /**
     * Per-account syncer: holds the account's connections, its folder list and its IDLE job.
     */
    inner class AccountSyncer internal constructor(private val id: String, private val connections: ImapConnections) {

        private var idleJob: Job? = null

        @Volatile
        private var folders: List<Folder> = emptyList()

        // Checked by the IDLE loop so it ends once the syncer is stopping.
        @Volatile
        private var stopping = false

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
            var reachedStart = true
            val older = connections.work { s ->
                val n = s.exists(f)
                // An empty folder yields no candidates, so the run is not capped and the folder is
                // marked complete.
                if (n <= 0) return@work emptyList()
                // Ceiling = one below the oldest synced message, or the top of the folder if
                // nothing is synced yet.
                val ceiling = if (oldest == null) n else (oldest - 1).coerceAtMost(n)
                // Example: with 500 messages and nothing synced, a window of 100 lists 401..500;
                // with oldest = 50 it lists 1..49, since the lower bound never drops below 1.
                val lower = (ceiling - config.headerWindow + 1).coerceAtLeast(1)
                reachedStart = lower <= 1
                s.listMessageUids(f, lower..ceiling)
            }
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
            // When the cap dropped some candidates or the listed window stopped short of the start,
            // return without marking the folder complete, so the next call resumes.
            val capped = todo.size < remaining.size || !reachedStart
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
                    val idled = connections.idle {
                        // Returning false ends the IDLE; it continues only while fetchChanged
                        // succeeds and the syncer is neither stopping nor cancelled.
                        it.idle(inbox) { fetchChanged(it, inbox, keepNewest = true) && scope.isActive && !stopping }
                    }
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

        suspend fun fetchBody(summary: MessageSummary, folder: Folder): MessageBody? =
            guarded { connections.work { conn -> conn.fetchBody(summary, folder) } }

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
                // The downloaded size counts characters of plain plus html, e.g. 120 + 0 = 120
                // with no html.
                upsertBody(summary.id, body, preview)
                refined?.let { upsertMessageControlled(it) }
                // Mark as downloaded + body size inside the same transaction, so a cached body
                // never exists without its downloaded marker.
                markBodyDownloaded(summary.id, (body.plain?.length ?: 0) + (body.html?.length ?: 0))
                body.aiSummary?.let { saveAiSummary(summary.id, it) }
            }
        }
    }
}
