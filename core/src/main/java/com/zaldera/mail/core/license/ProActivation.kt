package com.zaldera.mail.core.license

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Activación y estado del plan Pro para esta app: licencia propia, lista de
 * revocadas y enlace del aparato con la cuenta.
 */
class ProActivation(
    private val storage: ProStorage,
    private val client: ProAccountClient?,
    private val device: ProDevice,
    private val scope: CoroutineScope,
    private val keys: Map<String, String> = ProLicenses.KEYS,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val today: () -> LocalDate = {
        LocalDate.ofInstant(Instant.ofEpochMilli(clock()), ZoneOffset.UTC)
    },
    private val log: (String) -> Unit = {},
) {
    private val lock = Mutex()
    private var revoked = ProLicenses.REVOKED
    private var revokedIssued: String? = null
    private var job: Job? = null
    private var pendingRedeem: String? = null

    private val infoFlow = MutableStateFlow(ProInfo())
    val info: StateFlow<ProInfo> = infoFlow.asStateFlow()

    private val linkFlow = MutableStateFlow<ProLinkFlow>(ProLinkFlow.Idle)
    val flow: StateFlow<ProLinkFlow> = linkFlow.asStateFlow()

    val online: Boolean get() = client != null

    init {
        storage.revoked?.let { text ->
            ProRevocations.verify(text, keys)?.let { list ->
                revoked = ProLicenses.REVOKED + list.ids
                revokedIssued = list.issued
            }
        }
        recompute()
    }

    /** Verifica un texto de licencia contra esta app y la lista de revocadas. */
    fun verify(text: String) = ProLicenses.verify(text, revoked = revoked, today = today(), keys = keys)

    /** La licencia guardada, tal cual. */
    fun licenceText(): String? = storage.licence

    /** Los datos de la licencia guardada, solo si es válida. */
    fun activePayload(): ProLicensePayload? =
        (storage.licence?.let { verify(it) } as? LicenseCheck.Valid)?.payload

    /** Pega una licencia dada a mano; si vale, se guarda. Devuelve el veredicto. */
    fun paste(text: String): LicenseCheck {
        val result = verify(text)
        if (result is LicenseCheck.Valid) {
            storage.licence = ProLicenses.normalize(text)
            log("Pro: licencia ${result.payload.id} pegada")
            recompute()
        }
        return result
    }

    private fun recompute() {
        val text = storage.licence
        val result = text?.let { verify(it) }
        val meta = storage.meta
        // An expired licence still shows its holder and expiry, while a revoked one shows only its
        // id.
        val payload = when (result) {
            is LicenseCheck.Valid -> result.payload
            is LicenseCheck.Expired -> result.payload
            else -> null
        }
        infoFlow.value = ProInfo(
            active = result is LicenseCheck.Valid,
            licenceId = payload?.id ?: (result as? LicenseCheck.Revoked)?.id,
            name = payload?.name,
            email = payload?.email,
            expires = payload?.exp,
            viaAccount = storage.token != null || meta.deviceId != null,
            accountEmail = meta.accountEmail,
            activatedAt = meta.activatedAt,
            devicesUsed = meta.devicesUsed,
            devicesMax = meta.devicesMax,
            lastChecked = meta.lastChecked,
            problem = when (result) {
                null, is LicenseCheck.Valid -> null
                is LicenseCheck.Expired -> "EXPIRED"
                else -> "REVOKED"
            },
        )
    }

    // Flujos interactivos ----------------------------------------------------

    /**
     * Enlaza el aparato con la cuenta: pide un código, muestra `userCode`/`url`
     * y sondea hasta que se autorice o caduque.
     */
    fun activateWithAccount() {
        val api = client
        if (api == null) { linkFlow.value = ProLinkFlow.Failed("OFFLINE"); return }
        launchFlow {
            linkFlow.value = ProLinkFlow.Working
            val link = io { api.startDeviceLink(device) }
            // The wait is at least one second, and each "slow_down" adds five. A server interval
            // of 5 gives 5 s, then 10 s after one "slow_down".
            var gap = link.intervalSec.coerceAtLeast(1)
            val deadline = clock() + link.expiresInSec * 1000L
            linkFlow.value = ProLinkFlow.DeviceCode(link.userCode, link.url, link.urlComplete)
            while (true) {
                // The deadline is checked before each wait, so an expired code ends the flow with
                // "expired_token" instead of waiting again.
                if (clock() >= deadline) {
                    throw ProAccountException(400, "expired_token")
                }
                delay(gap * 1000L)
                val r = try {
                    io { api.pollDeviceToken(link.deviceCode) }
                } catch (e: ProAccountException) {
                    when (e.code) {
                        "authorization_pending", "offline" -> continue
                        "slow_down" -> { gap += 5; continue }
                        else -> throw e
                    }
                }
                linkFlow.value = ProLinkFlow.Working
                activated(r)
                return@launchFlow
            }
        }
    }

    /**
     * Canjea un código. Sin sesión, enganchado a enlazar; con sesión, directo.
     */
    fun redeem(code: String) {
        if (code.isBlank()) return
        val token = storage.token
        // Without a session the code is held and redeemed in activated() once the device link
        // succeeds.
        if (token == null) { pendingRedeem = code.trim(); activateWithAccount(); return }

        val api = client
        if (api == null) { linkFlow.value = ProLinkFlow.Failed("OFFLINE"); return }
        launchFlow {
            linkFlow.value = ProLinkFlow.Working
            val status = io { api.redeem(token, code) }
            applyStatus(status)
            linkFlow.value = ProLinkFlow.Done(status.entitled)
        }
    }

    private suspend fun activated(status: ProAppStatus) {
        // A status without a device token fails the link as a server error, and nothing is stored.
        val token = status.deviceToken ?: throw ProAccountException(500, "server")
        storage.token = token
        storage.meta = storage.meta.copy(
            accountEmail = status.accountEmail,
            deviceId = status.deviceId,
            activatedAt = clock(),
        )
        applyStatus(status)
        log("Pro: aparato enlazado con la Cuenta Acme (${if (status.entitled) "con Pro" else "sin Pro"})")

        val pending = pendingRedeem
        // Cleared before the call, so a failed redeem is not retried on a later link.
        pendingRedeem = null
        if (pending != null) {
            // Only reached through activateWithAccount, which already returned when client was
            // null.
            val redeemed = io { client!!.redeem(token, pending) }
            applyStatus(redeemed)
            linkFlow.value = ProLinkFlow.Done(redeemed.entitled)
        } else {
            // The account has Pro, but the licence it sent did not verify here.
            linkFlow.value = if (status.entitled && !info.value.active) {
                // Tiene Pro, pero la licencia recibida no vale en este aparato.
                ProLinkFlow.Failed("BAD_LICENCE")
            } else {
                ProLinkFlow.Done(status.entitled)
            }
        }
    }

    // Serialises the licence write, meta merge and recompute with deactivate(). Null fields in the
    // status keep the stored values.
    private suspend fun applyStatus(status: ProAppStatus) {
        lock.withLock {
            status.licence?.let { text ->
                val check = verify(text)
                if (check is LicenseCheck.Valid) {
                    storage.licence = ProLicenses.normalize(text)
                } else {
                    log("Pro: la licencia recibida no vale aquí ($check)")
                }
            }
            val meta = storage.meta
            storage.meta = meta.copy(
                accountEmail = status.accountEmail ?: meta.accountEmail,
                devicesUsed = status.devicesUsed ?: meta.devicesUsed,
                devicesMax = status.devicesMax ?: meta.devicesMax,
            )
            recompute()
        }
    }

    /** Cancela el flujo en curso y vuelve a reposo. */
    fun cancelFlow() {
        // Clearing the held code keeps a later link from redeeming it.
        job?.cancel()
        pendingRedeem = null
        linkFlow.value = ProLinkFlow.Idle
    }

    fun dismissFlow() {
        // Only finished flows are cleared, and Working or DeviceCode stay as they are.
        if (linkFlow.value is ProLinkFlow.Done || linkFlow.value is ProLinkFlow.Failed) {
            linkFlow.value = ProLinkFlow.Idle
        }
    }

    /** Quita el aparato de la Cuenta y olvida la licencia. */
    fun deactivate() {
        scope.launch {
            val token = storage.token
            // The remote removal is tried first, and the local state is cleared whatever its
            // result.
            if (token != null && client != null) {
                // Best-effort: un fallo solo se registra.
                runCatching { io { client.deactivate(token) } }
                    .onFailure { log("Pro: no se pudo quitar el aparato en la cuenta ($it); se quita aquí igual") }
            }
            lock.withLock {
                storage.token = null
                storage.licence = null
                // La última revisión se conserva.
                storage.meta = ProMeta(lastChecked = storage.meta.lastChecked)
                recompute()
            }
            log("Pro: desactivado en este aparato")
        }
    }

    /**
     * El backend ya no reconoce este aparato: se olvida la sesión y se conserva
     * la licencia.
     */
    private fun forgetDevice() {
        storage.token = null
        storage.meta = storage.meta.copy(deviceId = null)
        recompute()
    }

    // Renovación -------------------------------------------------------------

    /**
     * Vuelve a preguntar por la licencia y la lista de revocadas si toca. Sin
     * cliente, sin licencia ni sesión, o si no toca, no hace nada.
     */
    suspend fun refreshIfDue(interval: Long = WEEK) {
        val last = storage.meta.lastChecked
        // Due when never checked, when the interval has passed, or when the stored check time lies
        // more than an hour ahead of the clock. With the default interval that is 604,800,000 ms
        // since the last check.
        val due = last == null || clock() - last >= interval || last > clock() + HOUR
        if (client != null && due && (storage.licence != null || storage.token != null)) {
            refresh()
        }
    }

    suspend fun refresh() {
        val api = client ?: return
        storage.token?.let { token ->
            try {
                val status = io { api.licence(token, device.appVersion) }
                applyStatus(status)
            } catch (e: ProAccountException) {
                log("Pro: refrescar la licencia: ${e.code}")
                // El backend ya no conoce este aparato.
                if (e.code == "device_revoked") forgetDevice()
            }
        }
        // The revoked list is fetched only while a licence is stored. On failure this returns
        // before lastChecked is set, so the next refreshIfDue tries again.
        if (storage.licence != null) {
            try {
                applyRevocations(io { api.revoked() })
            } catch (e: ProAccountException) {
                log("Pro: lista de revocadas: ${e.code}")
                return
            }
        }
        // Stamped only after both steps, including when the licence call failed with a logged
        // error.
        storage.meta = storage.meta.copy(lastChecked = clock())
        recompute()
    }

    /**
     * Aplica una lista de revocadas firmada. `true` si quedó en vigor. Nunca retrocede:
     * una lista más vieja que la que ya tenemos (o con fecha ilegible) se descarta.
     */
    fun applyRevocations(text: String): Boolean {
        val list = ProRevocations.verify(text, keys)
        if (list == null) { log("Pro: lista de revocadas con firma no válida"); return false }
        val cur = revokedIssued
        if (cur != null) {
            // True when the incoming list was issued before the current one, or when either date
            // fails to parse. Such a list is dropped. A list with the same issue instant is
            // applied again.
            val newer = runCatching { Instant.parse(list.issued).isBefore(Instant.parse(cur)) }
                .getOrDefault(true)
            if (newer) return false
        }
        storage.revoked = ProLicenses.normalize(text)
        revoked = ProLicenses.REVOKED + list.ids
        revokedIssued = list.issued
        recompute()
        return true
    }

    // Only one flow runs at a time, and starting one cancels the previous.
    private fun launchFlow(block: suspend () -> Unit) {
        job?.cancel()
        job = scope.launch { block() }
    }

    companion object {
        /**
         * 3,600,000 ms, so WEEK is 604,800,000 ms.
         */
        const val HOUR = 60 * 60 * 1000L
        const val WEEK = 7 * 24 * HOUR

        /**
         * Client calls block, so they run on the IO dispatcher.
         */
        private suspend fun <T> io(block: () -> T): T =
            withContext(Dispatchers.IO) { block() }
    }
}
