package com.zaldera.mail.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldera.mail.core.accounts.transfer.AccountBundle
import com.zaldera.mail.core.accounts.transfer.BundleCertificate
import com.zaldera.mail.core.accounts.transfer.TransferServer
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ServerProtocol
import com.zaldera.mail.core.rules.MailRule
import java.net.InetAddress
import java.time.Clock
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Máquina de estados del «Enviar cuentas al móvil». Ninguna opción tiene efecto
 * global: una sesión nueva arranca con todas las cuentas seleccionadas y con
 * «incluir contraseñas» apagado.
 */
class SendToPhoneState(
    private val scope: CoroutineScope,
    private val accounts: () -> List<Account>,
    private val secret: suspend (AccountId, ServerProtocol) -> String?,
    private val certificates: () -> List<BundleCertificate>,
    private val appName: String,
    private val clock: Clock = Clock.systemUTC(),
    /** Nombre de este equipo: va en el QR y en el paquete exportado. */
    internal val computerName: () -> String = { defaultComputerName() },
    /** Direcciones del QR: solo v4 si hay alguna y, como mucho, cuatro. */
    internal val hosts: () -> List<String> = { qrHosts(TransferServer.localAddresses()) },
    /** Ventana de la invitación: superada, la espera acaba en EXPIRED. */
    val lifetimeMs: Long = 10 * 60_000L,
    /** Reglas propias: van en el paquete con o sin contraseñas. */
    private val rules: () -> List<MailRule> = { emptyList() },
) {
    /** Cómo sale la exportación: por la red (las fases de abajo) o a un archivo. */
    var mode by mutableStateOf(Mode.WIFI)

    enum class Mode { WIFI, FILE }

    sealed interface Phase {
        data object Idle : Phase

        data class Waiting(
            val qr: String,
            val computer: String,
            val address: String,
            val deadline: Long,
        ) : Phase

        data class Connected(val device: String, val code: String) : Phase

        data class Sending(val device: String, val count: Int) : Phase

        data class Done(val device: String, val count: Int) : Phase

        data class Failed(
            val failure: Failure,
            val device: String = "",
        ) : Phase
    }

    enum class Failure {
        /** Sin Wi-Fi útil. */
        NO_NETWORK,

        /** El «No puedo escanearlo»: el QR no vale para este caso. */
        UNREACHABLE,
        MISMATCH,
        EXPIRED,
        CLOSED,
    }

    var phase by mutableStateOf<Phase>(Phase.Idle)
        private set

    /** Pre-selección: todas, marcadas. */
    var selected by mutableStateOf(accounts().map { it.id }.toSet())
        private set

    /** Opt-in por sesión; arranca siempre apagado. */
    var includePasswords by mutableStateOf(false)

    val locked: Boolean
        get() = phase is Phase.Sending || phase is Phase.Done

    fun toggle(id: AccountId) {
        // The selection is frozen once sending starts, so it still matches the count shown in
        // Sending and Done.
        if (locked) return
        selected = if (id in selected) selected - id else selected + id
    }

    /** Lo seleccionado, en el orden del listado. */
    fun chosen(): List<Account> = accounts().filter { it.id in selected }

    private var job: Job? = null
    private var server: TransferServer? = null
    internal var decision: CompletableDeferred<Boolean>? = null

    /** Abre la espera, cerrando antes la sesión anterior: levanta el listener y muestra el QR. */
    fun start() {
        // Only one job and one listener exist at a time; any previous session is closed before a
        // new one opens.
        stop()
        mode = Mode.WIFI
        phase = Phase.Idle
        job = scope.launch {
            var srv: TransferServer? = null
            try {
                val (name, addrs) = withContext(Dispatchers.IO) { computerName() to hosts() }
                if (addrs.isEmpty()) { phase = Phase.Failed(Failure.NO_NETWORK); return@launch }
                // Levantar el listener puede fallar si la red cae entre medias: eso
                // también es «sin Wi-Fi útil», no un fallo de canal.
                srv = try {
                    withContext(Dispatchers.IO) { TransferServer(name, selected.size, addrs) }
                } catch (e: Exception) { phase = Phase.Failed(Failure.NO_NETWORK); return@launch }
                server = srv
                // The deadline is for display: ten minutes ahead with the default 600000 ms. The
                // actual limit is the withTimeoutOrNull below.
                phase = Phase.Waiting(srv.invite.encode(), name, addrs.first(), System.currentTimeMillis() + lifetimeMs)
                var device = ""
                val delivered = try {
                    // The window covers the whole exchange, including the wait for confirm() or
                    // reject(), so an unanswered prompt also ends as EXPIRED.
                    withTimeoutOrNull(lifetimeMs) {
                        srv.serve { req ->
                            // Blank device names show as "?".
                            device = req.device.ifBlank { "?" }
                            // Each request creates a fresh deferred and publishes it in decision
                            // before the phase changes, so the Connected screen already has
                            // something to answer; confirm() and reject() complete it.
                            val d = CompletableDeferred<Boolean>().also { decision = it }
                            phase = Phase.Connected(device, req.code)
                            val ok = d.await()
                            decision = null
                            // A decline hands back no bundle, which serve reports as 0.
                            if (!ok) null else chosen().let { sel ->
                                phase = Phase.Sending(device, sel.size)
                                bundle(sel)
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrow so that stop() or a new start() ends this run quietly instead of
                    // showing CLOSED. The timeout itself never arrives here, since
                    // withTimeoutOrNull turns it into null.
                    throw e
                } catch (e: Exception) {
                    phase = Phase.Failed(Failure.CLOSED, device); return@launch
                }
                // A null result means the window elapsed, zero delivered accounts is shown as
                // MISMATCH, and any positive count is shown as Done.
                phase = when {
                    delivered == null -> Phase.Failed(Failure.EXPIRED)
                    delivered == 0 -> Phase.Failed(Failure.MISMATCH, device)
                    else -> Phase.Done(device, delivered)
                }
            } finally {
                // Clear the field only if it still holds this listener: a newer start() may
                // already have stored its own server there, and the cancelled run must not drop
                // it.
                srv?.let { it.close(); if (server === it) server = null }
            }
        }
    }

    /** «Enviar» en la decisión: desbloquea la entrega. Sin selección, no hace nada. */
    fun confirm() {
        // With nothing selected the deferred stays pending, so the prompt keeps waiting rather
        // than sending an empty bundle.
        if (selected.isEmpty()) return
        decision?.complete(true)
    }

    /** «Cancelar» en la decisión. */
    fun reject() {
        decision?.complete(false)
    }

    /** «No puedo escanearlo»: el QR no vale para este caso y se dice. */
    fun showHelp() {
        stop()
        phase = Phase.Failed(Failure.UNREACHABLE)
    }

    /** El archivo, como modo propio. */
    fun showFile() {
        stop()
        mode = Mode.FILE
        phase = Phase.Idle
    }

    internal fun forcePhase(p: Phase) {
        stop()
        mode = Mode.WIFI
        phase = p
    }

    fun stop() {
        // Completing with false releases a decide that is still waiting. Setting the field to null
        // turns later confirm() and reject() calls into no-ops.
        decision?.complete(false)
        decision = null
        job?.cancel(); job = null
        server?.close(); server = null
    }

    /** Paquete de exportación de las cuentas dadas (por defecto, las elegidas). Las
     *  OAuth nunca llevan contraseña; las demás sí, si el opt-in está encendido. */
    suspend fun bundle(list: List<Account> = chosen()): AccountBundle {
        // Secrets are read here, where suspending is allowed, so the password source is a plain
        // map lookup. A missing secret is stored as null.
        val secrets = HashMap<Pair<AccountId, ServerProtocol>, String?>()
        if (includePasswords) {
            for (a in list) if (!a.usesOAuth) {
                secrets[a.id to ServerProtocol.IMAP] = secret(a.id, ServerProtocol.IMAP)
                secrets[a.id to ServerProtocol.SMTP] = secret(a.id, ServerProtocol.SMTP)
            }
        }
        // Solo los certificados fijados de los servidores que viajan.
        val hostsInUse = list.flatMap {
            listOf(
                it.incoming.host.lowercase() to it.incoming.port,
                it.outgoing.host.lowercase() to it.outgoing.port,
            )
        }.toSet()
        // If the certificates cannot be read, the bundle is built without them instead of failing.
        val certs = runCatching { certificates() }.getOrDefault(emptyList())
            .filter { (it.host.lowercase() to it.port) in hostsInUse }
        // El nombre del equipo se lee fuera del hilo principal: getLocalHost puede
        // resolver el hostname por DNS inverso y bloquear.
        val name = withContext(Dispatchers.IO) { computerName() }
        return AccountBundle.of(
            accounts = list,
            from = name,
            app = appName,
            created = Instant.ofEpochMilli(clock.millis()).truncatedTo(ChronoUnit.SECONDS).toString(),
            // Función-fuente: el paquete consulta las contraseñas por cuenta y protocolo.
            secret = if (includePasswords) { id, protocol -> secrets[id to protocol] } else null,
            certificates = certs,
            // Misma lectura defensiva que los certificados: un fallo de lectura no
            // tira el envío.
            rules = runCatching { rules() }.getOrDefault(emptyList()),
        )
    }

    /** La exportación a archivo, cifrada con la frase si la hay. Con contraseñas en
     *  el paquete la frase es obligatoria. */
    suspend fun exportFile(passphrase: CharArray?): ByteArray {
        val b = bundle()
        // An empty passphrase counts as none.
        val pass = passphrase?.takeIf { it.isNotEmpty() }
        // Throws IllegalArgumentException when passwords travel without a passphrase.
        require(pass != null || !b.hasPasswords) { "frase obligatoria con contraseñas" }
        return withContext(Dispatchers.Default) { exportBytes(b, pass) }
    }

    companion object {
        /** Las direcciones del QR: solo v4 si hay alguna, hasta cuatro; sin v4, las
         *  dos primeras de lo que haya. */
        fun qrHosts(all: List<String>): List<String> {
            val v4 = all.filter { ':' !in it }
            return if (v4.isNotEmpty()) v4.take(4) else all.take(2)
        }

        /** Nombre del equipo sin el dominio DNS («host.lan» → «host»):
         *  COMPUTERNAME/HOSTNAME y, si no hay, el hostname de la máquina. */
        fun defaultComputerName(): String {
            val raw = System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME")
                ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: ""
            // The result is cut at the first dot and capped at 40 characters. It is empty when no
            // source yields a name.
            return raw.substringBefore('.').take(40)
        }

        fun of(
            services: MailServices,
            scope: CoroutineScope,
            appName: String,
        ): SendToPhoneState = SendToPhoneState(
            scope = scope,
            accounts = { services.accounts.accounts.value },
            secret = { id, protocol -> lookupPassword(id, protocol, services) },
            certificates = services.trustedCertificates,
            appName = appName,
            clock = services.clock,
            // Las reglas: del motor de pago (sin él, ninguna).
            rules = { services.pro?.rules?.rules?.value ?: emptyList() },
        )

        /**
         * Medidor de fuerza heurístico: 0 si está vacía, si no de 1 a 4. Cuenta el
         * largo y la variedad de clases; con menos de tres clases, una frase larga
         * de palabras (separadas por espacios o guiones) también suma un punto.
         */
        fun strength(p: String): Int {
            if (p.isEmpty()) return 0
            val classes = listOf(
                p.any { it.isLowerCase() },
                p.any { it.isUpperCase() },
                p.any { it.isDigit() },
                p.any { !it.isLetterOrDigit() },
            ).count { it }
            var s = when {
                p.length >= 16 -> 3
                p.length >= 12 -> 2
                p.length >= 8 -> 1
                else -> 0
            }
            // The passphrase bonus exists for long word phrases. "correct horse battery" has 21
            // characters (3 points), only two classes, and two spaces, so it scores 4.
            if (classes >= 3) s += 1 else if (p.count { it == ' ' || it == '-' } >= 2 && p.length >= 14) s += 1
            // The lower bound keeps any non-empty input at 1 or more. "abc" would otherwise score
            // 0.
            return s.coerceIn(1, 4)
        }
    }
}
