package com.zaldera.mail.core.sync

import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.AuthFailureReason
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.api.SyncEvent
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import java.time.Clock
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ImapMailSync(
    private val factory: ConnectionFactory,
    private val writer: MailStoreWriter,
    private val secrets: SecretStore,
    private val tokens: OAuthTokens,
    /** Monitor de red: decide entre estado de error y sin conexión. */
    internal val network: NetworkMonitor,
    private val config: SyncConfig = SyncConfig(),
    private val clock: Clock = Clock.systemUTC(),
) : MailSync, ImapGateway {

    /**
     * SupervisorJob keeps a failing child, such as a prefetch job, from cancelling the scope and
     * every other job launched in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With DROP_OLDEST and a 256-event buffer, tryEmit never suspends or fails; when no subscriber
     * keeps up, the oldest events are lost.
     */
    private val eventFlow =
        MutableSharedFlow<SyncEvent>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val status: StateFlow<Map<AccountId, AccountSyncStatus>> =
        MutableStateFlow<Map<AccountId, AccountSyncStatus>>(emptyMap())
    /** Cuentas pausadas por un fallo de autenticación, con su causa. */
    private val authProblemFlow =
        MutableStateFlow<Map<AccountId, MailError.Authentication>>(emptyMap())

    /** Sincroniza una cuenta: sus pasadas y sus peticiones. */
    private inner class AccountSyncer(@Volatile private var account: Account) {
        private val id = account.id.value
        /** Conexiones IMAP de la cuenta. */
        private val connections = ImapConnections(factory, account, config, secrets, tokens)
        // When 128 requests are queued, send suspends until this syncer receives one.
        val requests = Channel<Request>(128)

        /** Trabajo de precarga lanzado tras la pasada (si lo hay). */
        private var prefetchJob: Job? = null

        /** Carpetas conocidas de la cuenta; vacía antes de la primera pasada. */
        @Volatile private var folders: List<Folder> = emptyList()

        /** Memo del último estado vivo y de la última revisión completa por carpeta. */
        private val memo = ConcurrentHashMap<FolderId, FolderMemo>()

        /** Sobres guardados en la pasada actual; al llegar a 2000 se libera memoria del almacén. */
        @Volatile private var storedThisPass = 0

        /**
         * Ya se avisó al usuario de un fallo que requiere su intervención; evita repetir el
         * evento Failed.
         */
        @Volatile private var waitingForUser = false

        /** Ante un error de cuenta, pausa por la vía que corresponde y espera al próximo Request. */
        suspend fun onError(err: MailError, backoff: Backoff): Request {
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
                    if (authProblemFlow.value[AccountId(id)] != reported) {
                        // The comparison runs before the update below, so an unchanged problem is
                        // not logged again.
                        System.err.println(
                            "ExampleApp: ${account.email}: inicio de sesión rechazado " +
                                "(${reported.reason}${if (oauth) ", OAuth" else ""}): ${reported.detail.take(200)}",
                        )
                    }
                    authProblemFlow.update { it + (AccountId(id) to reported) }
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
                is MailError.ServerClosed -> {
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
            val (entries, statuses) = connections.control { s -> listWithStatus(s) }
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
                    syncFolderSafely(folder, false)
                }
                // This is recorded even when the folder was skipped; with no STATUS from the
                // server, the memo stays as it was, and the next pass cannot skip the folder.
                if (diskStatus != null) memo.status = diskStatus
            }

            // Historial siempre.
            backfillAll(order)

            // Tras muchas escrituras, el almacén libera memoria; un fallo aquí no interrumpe la pasada.
            if (storedThisPass >= 2000) {
                // runCatching swallows any failure, so the counter below is still reset.
                runCatching { writer.releaseMemory() }
            }
            // The counter is reset on every pass, so the 2000 threshold counts writes within a
            // single pass.
            storedThisPass = 0

            // Only one prefetch runs at a time; if the previous one is still active, this pass
            // launches none.
            if (prefetchJob?.isActive != true) {
                prefetchJob = scope.launch { prefetchPass(this@AccountSyncer, order) }
            }
        }

    }
}
