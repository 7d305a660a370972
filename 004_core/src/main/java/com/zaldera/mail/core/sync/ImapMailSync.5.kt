package com.zaldera.mail.core.sync

import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ImapMailSync(
    private val config: SyncConfig,
    private val clock: Clock,
    private val scope: CoroutineScope,
    internal val network: NetworkMonitor
) : MailSync, ImapGateway {

    private val statusFlow = MutableStateFlow<Map<AccountId, AccountSyncStatus>>(emptyMap())
    private val authProblemFlow = MutableStateFlow<Map<AccountId, MailError.Authentication>>(emptyMap())

    private inner class AccountSyncer(val id: AccountId) {
        val requests = Channel<Request>(Channel.BUFFERED)
        @Volatile var folders: List<Folder> = emptyList()
        @Volatile var lastSync: Instant? = null
        @Volatile var stopping: Boolean = false
        @Volatile var waitingForUser: Boolean = false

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
                    if (!network.online.value) throw MailException(MailError.Network(id, "sin red", null))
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

    }

}
