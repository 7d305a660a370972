package com.zaldera.mail.desktop.pro

import com.zaldera.mail.auth.LoopbackReceiver
import com.zaldera.mail.auth.Pkce
import com.zaldera.mail.core.license.LicenseCheck
import com.zaldera.mail.core.license.ProLicenses
import com.zaldera.mail.core.license.ProRevocations
import com.zaldera.mail.desktop.AppLog
import com.zaldera.mail.desktop.update.HttpGetter
import com.zaldera.mail.desktop.update.UpdateHttp
import com.zaldera.mail.ui.common.ProController
import com.zaldera.mail.ui.common.ProFlow
import com.zaldera.mail.ui.common.ProKeyCheck
import com.zaldera.mail.ui.common.ProStatus
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Pro en el escritorio.
 *
 * • LA LICENCIA, verificada localmente con las claves del vendedor y la
 *   lista de revocadas.
 * • LA CUENTA, tres formas de entrar: navegador + puente por localhost
 *   (PKCE S256, `state` comprobado), código tecleado, o canjear un código.
 *   El token del aparato lo guarda [DeviceTokenStore].
 * • LA REVISIÓN: al poco de arrancar y cuando la última tenga más de
 *   [interval], se revalida contra la cuenta y se baja la lista de
 *   revocadas.
 *
 * Canal temprano: con Pro activo y el canal elegido, [proFeed] da el feed
 * "early" con el token del aparato en la cabecera.
 */
class ProManager(
    private val dir: Path,
    private val api: AccountApi?,
    private val scope: CoroutineScope,
    private val tokens: DeviceTokenStore,
    /** Abre una URL en el navegador del sistema. */
    private val browse: (String) -> Unit,
    private val device: DeviceDescription,

    /** Claves públicas del vendedor (normalmente [ProLicenses.KEYS]). */
    private val keys: Map<String, String> = ProLicenses.KEYS,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val today: () -> LocalDate = ProLicenses::todayUtc,
    /** Cada cuánto se revalida (ms). */
    private val interval: Long = System.getProperty("onebmail.proCheckIntervalMs")?.toLongOrNull()
        ?: WEEK,
    private val accountUrl: String = "https://accounts.example/account/",
    /** Cuánto espera el puente la vuelta del navegador. */
    private val waitBrowser: Duration = Duration.ofMinutes(10),
) : ProController {
    private val licenceFile = dir.resolve("licence.txt")
    private val revokedFile = dir.resolve("revoked.txt")

    private val stateFile = dir.resolve("state.json")

    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
    private val lock = Mutex()

    // Kotlin runs property initializers in declaration order, so `stateFile` and `json` must stay
    // above this line. `loadMeta` reads both, and any read or parse failure gives an empty `Meta`.
    private var meta = loadMeta()
    private var token: String? = null
    private var revoked: Set<String> = ProLicenses.REVOKED
    private var revokedIssued: String? = null
    private var job: Job? = null

    /** Código de canje que acompañará al aparato recién enlazado. */
    private var pendingRedeem: String? = null

    private val _status = MutableStateFlow(ProStatus())
    override val status: StateFlow<ProStatus> = _status.asStateFlow()

    private val _flow = MutableStateFlow<ProFlow>(ProFlow.Idle)
    override val flow: StateFlow<ProFlow> = _flow.asStateFlow()

    init {
        loadRevoked()
        recompute()
    }

    // ── La vigilancia ──────────────────────────────────────────────────

    private var timer: Job? = null

    /**
     * Arranca la revisión periódica: tras [firstDelay] y luego cuando la
     * última revisión tenga más de [interval]. Idempotente.
     */
    fun start(firstDelay: Long = System.getProperty("onebmail.proCheckDelayMs")?.toLongOrNull()
        ?: 20_000L) {
        // A second `start` does nothing while a timer exists. `stop` clears it, so `start` can run
        // again.
        if (timer != null) return
        timer = scope.launch {
            // The stored token is read inside the coroutine so that building the manager does no
            // token-store access.
            token = tokens.get()
            recompute()
            delay(firstDelay)
            while (isActive) {
                // Solo va a la red si la última revisión es vieja (o está en
                // el futuro) y hay licencia o cuenta que revisar.
                val fresh = meta.lastChecked?.let { last ->
                    clock() - last < interval && last <= clock() + HOUR
                } ?: false
                // Without an account API, or with neither a licence file nor a token, there is
                // nothing to revise and no request is made.
                if (api != null && !fresh
                    && (Files.isRegularFile(licenceFile) || token != null)
                ) refresh()
                // Se despierta como mucho cada hora para ver si toca.
                delay(minOf(HOUR, interval).coerceAtLeast(2_000))
            }
        }
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }

    // ── La licencia ────────────────────────────────────────────────────

    /** Verifica la licencia: firma, fecha, revocadas y producto. */
    private fun verify(text: String): LicenseCheck = ProLicenses.verify(
        text,
        revoked = revoked,
        today = today(),
        keys = keys,
    )

    private fun toCheck(check: LicenseCheck): ProKeyCheck = when (check) {
        is LicenseCheck.Valid -> ProKeyCheck.Valid(check.payload.name, check.payload.email)
        LicenseCheck.Malformed -> ProKeyCheck.Invalid("MALFORMED")
        LicenseCheck.BadSignature -> ProKeyCheck.Invalid("BAD_SIGNATURE")
        is LicenseCheck.Revoked -> ProKeyCheck.Invalid("REVOKED")
        LicenseCheck.WrongProduct -> ProKeyCheck.Invalid("WRONG_PRODUCT")
        is LicenseCheck.Expired -> ProKeyCheck.Invalid("EXPIRED")
    }

    /** Solo comprueba, sin tocar nada. */
    override fun check(text: String): ProKeyCheck =
        if (text.isBlank()) ProKeyCheck.Empty else toCheck(verify(text))

    /** Licencia pegada a mano: si vale, se guarda (sin red ni cuenta). */
    override fun paste(text: String): ProKeyCheck {
        val r = verify(text)
        if (r is LicenseCheck.Valid) {
            saveLicence(ProLicenses.normalize(text))
            AppLog.info("Pro: licencia ${r.payload.id} pegada y comprobada")
            recompute()
        }
        // Blank text is still verified, but the result reported for it is `Empty`. Valid text is
        // saved in normalized form.
        return if (text.isBlank()) ProKeyCheck.Empty else toCheck(r)
    }

    override fun licenceText(): String? = runCatching {
        Files.readString(licenceFile).trim()
    }.getOrNull()

    /** El `id` de la licencia local, si hoy vale. */
    fun activeLicenceId(): String? =
        (licenceText()?.let { verify(it) } as? LicenseCheck.Valid)?.payload?.id

    private fun recompute() {
        val r = licenceText()?.let { verify(it) }
        val m = meta
        val p = when (r) {
            is LicenseCheck.Valid -> r.payload
            is LicenseCheck.Expired -> r.payload
            else -> null
        }
        val id = p?.id ?: (r as? LicenseCheck.Revoked)?.id
        // Only `Valid` makes Pro active. An expired licence still shows its id, name, email and
        // expiry.
        val z = r is LicenseCheck.Valid
        val reason = when {
            r is LicenseCheck.Revoked -> "REVOKED"
            r is LicenseCheck.Expired -> "EXPIRED"
            r == LicenseCheck.BadSignature || r == LicenseCheck.Malformed ||
                r == LicenseCheck.WrongProduct -> "REVOKED"
            else -> null
        }
        _status.value = ProStatus(
            active = z,
            licenceId = id, name = p?.name, email = p?.email, expires = p?.exp,
            // Hay cuenta si hay token o aparato guardado.
            viaAccount = token != null || m.deviceId != null,
            accountEmail = m.accountEmail,
            activatedAt = m.activatedAt,
            devicesUsed = m.devicesUsed, devicesMax = m.devicesMax,
            lastChecked = m.lastChecked, problem = reason,
            earlyAccess = m.earlyAccess,
        )
    }

    // ── Entrar con la cuenta ───────────────────────────────────────────

    private fun deviceJson(): JsonObject = buildJsonObject {
        put("name", device.name)
        put("platform", device.platform)
        put("appVersion", device.appVersion)
    }

    /**
     * Activación con navegador y puente por localhost.
     *
     * Levanta el puente, crea el enlace con su `redirectUri`, abre el
     * navegador y recibe la vuelta: `state` comprobado y código cambiado por
     * el token con el verificador PKCE.
     */
    override fun activateWithBrowser(pageOk: String, pageError: String) {
        val api = api ?: run {
            _flow.value = ProFlow.Failed("OFFLINE"); return
        }
        launchFlow {
            _flow.value = ProFlow.Working

            val pkce = Pkce.generate()
            val state = Pkce.randomToken(16)
            LoopbackReceiver.start(
                "127.0.0.1",
                "/cb",
                LoopbackReceiver.Page(page(pageOk), page(pageError)),
            ).use { rx ->
                val res = io {
                    api.post("/v1/app/link/start", buildJsonObject {
                        put("product", PRODUCT)
                        put("mode", "loopback")
                        put("codeChallenge", pkce.challenge)
                        put("codeChallengeMethod", "S256")
                        put("redirectUri", rx.redirectUri)
                        put("state", state)
                        put("device", deviceJson())
                    })!!
                }
                val url = res.str("verificationUriComplete")!!
                _flow.value = ProFlow.Browser(url)
                browse(url)

                // `runInterruptible` lets `cancelFlow` interrupt the blocking wait for the browser
                // callback.
                val params = runInterruptible(Dispatchers.IO) { rx.await(waitBrowser) }
                // A `state` that does not match ends the flow before the code is used. `kindOf`
                // shows it as `EXPIRED`.
                if (params["state"] != state) {
                    throw AccountApiException(400, "invalid_grant")
                }
                params["error"]?.let {            // consentimiento denegado en la página
                    throw AccountApiException(400, "access_denied")
                }
                _flow.value = ProFlow.Working
                val tok = io {
                    api.post("/v1/app/token", buildJsonObject {
                        put("grantType", "authorization_code")
                        put("code", params["code"])
                        put("codeVerifier", pkce.verifier)
                    })!!
                }
                activated(tok)
            }
        }
    }

    /**
     * Activación por código tecleado: se muestra el código y se pregunta
     * por el token hasta que la cuenta lo conceda.
     */
    override fun activateWithCode() {
        val api = api ?: run {
            _flow.value = ProFlow.Failed("OFFLINE"); return
        }
        launchFlow {
            _flow.value = ProFlow.Working
            val start = io {
                api.post("/v1/app/link/start", buildJsonObject {
                    put("product", PRODUCT)
                    put("mode", "code")
                    put("device", deviceJson())
                })!!
            }
            val code = start.str("deviceCode")!!
            _flow.value = ProFlow.DeviceCode(start.str("userCode")!!, start.str("verificationUriComplete").orEmpty())

            // This local `interval` is in seconds and hides the revision `interval` in
            // milliseconds. Each `slow_down` adds 5 s: 5, then 10, then 15.
            var interval = start.long("interval") ?: 5
            while (true) {
                delay(interval * 1000)
                val tok = try {
                    io {
                        api.post("/v1/app/token", buildJsonObject {
                            put("grantType", "device_code")
                            put("deviceCode", code)
                        })!!
                    }
                } catch (e: AccountApiException) {
                    // `authorization_pending` and `slow_down` keep polling. Any other code ends
                    // the flow through `launchFlow`.
                    when (e.code) {
                        "authorization_pending" -> continue
                        "slow_down" -> { interval += 5; continue }
                        else -> throw e
                    }
                }
                activated(tok)
                return@launchFlow
            }
        }
    }

    /**
     * Canjear un código.
     *
     * Con cuenta ya enlazada: directo, con el token. Sin ella: el código
     * queda apuntado y se canjea tras enlazar el aparato por el navegador.
     */
    override fun redeem(code: String, pageOk: String, pageError: String) {
        if (code.isBlank()) return
        // Without a device token, the code is kept and redeemed in `activated` once the browser
        // link succeeds.
        if (token == null) {
            pendingRedeem = code
            activateWithBrowser(pageOk, pageError)
            return
        }
        val api = api ?: run {
            _flow.value = ProFlow.Failed("OFFLINE"); return
        }
        launchFlow {
            _flow.value = ProFlow.Working
            val st = io { api.post("/v1/app/redeem", buildJsonObject { put("code", code) }, token)!! }
            applyStatus(st)
            _flow.value = ProFlow.Done(entitled(st))
        }
    }

    private suspend fun activated(tok: JsonObject) {
        val s = tok.str("deviceToken") ?: throw AccountApiException(500, "server")
        token = s
        tokens.put(s)
        val acct = tok["account"] as? kotlinx.serialization.json.JsonObject
        val device = tok["device"] as? kotlinx.serialization.json.JsonObject
        meta = meta.copy(
            accountEmail = acct?.str("email"),
            deviceId = device?.str("id"),
            activatedAt = clock(),
        )
        applyStatus(tok)
        AppLog.info("Pro: equipo enlazado con la Cuenta Nimbo (${if (entitled(tok)) "con Pro" else "sin Pro"})")

        // Con código apuntado: se canjea con el aparato recién enlazado.
        val code = pendingRedeem
        // The pending code is cleared before redeeming, so a failed redeem is not repeated on the
        // next link.
        pendingRedeem = null
        if (code == null) {
            // La cuenta dice que hay Pro pero no llegó una licencia que valga aquí.
            _flow.value = when {
                // This holds when the account reports Pro but `applyStatus` saved no licence that
                // verifies here. In that case the status is still not active.
                entitled(tok) && !_status.value.active -> ProFlow.Failed("BAD_LICENCE")
                else -> ProFlow.Done(entitled(tok))
            }
            return
        }
        val st = io {
            api!!.post("/v1/app/redeem", buildJsonObject { put("code", code) }, s)!!
        }
        applyStatus(st)
        _flow.value = ProFlow.Done(entitled(st))
    }

    // Both a JSON boolean `true` and the string "true" count as entitled.
    private fun entitled(o: JsonObject): Boolean = (o["entitled"] as? JsonPrimitive)?.contentOrNull == "true"

    // The lock keeps concurrent refreshes and flows from interleaving writes of the licence and
    // `meta`.
    private suspend fun applyStatus(o: JsonObject) = lock.withLock {
        (o["licence"] as? JsonObject)?.str("token")?.let { lic ->
            // De la cuenta solo se guarda una licencia QUE VALE AQUÍ.
            val r = verify(lic)
            // A licence from the account is saved only if it verifies with the local keys,
            // revocations and date.
            if (r is LicenseCheck.Valid) saveLicence(lic)
            else AppLog.info("Pro: la licencia recibida no vale aquí ($r)")
        }
        val dv = o["devices"] as? JsonObject
        meta = meta.copy(
            devicesUsed = dv?.int("used") ?: meta.devicesUsed,
            devicesMax = dv?.int("max") ?: meta.devicesMax,
            accountEmail = (o["account"] as? JsonObject)?.str("email") ?: meta.accountEmail,
        )
        saveMeta()
        recompute()
    }

    override fun cancelFlow() {
        // Clearing the pending code stops a later link from redeeming a code the user abandoned.
        job?.cancel(); pendingRedeem = null
        _flow.value = ProFlow.Idle
    }

    override fun dismissFlow() {
        // Only finished states are dismissed. A flow still working or waiting stays visible.
        if (_flow.value is ProFlow.Done || _flow.value is ProFlow.Failed) {
            _flow.value = ProFlow.Idle
        }
    }

    /**
     * Desactivar: se avisa a la cuenta si se puede, se olvida el token y se
     * borra la licencia local. Del estado solo se conserva la fecha de la
     * última revisión.
     */
    override fun deactivate() {
        scope.launch {
            val t = token
            if (t != null && api != null) {
                // A failed notice to the account is only logged, and the device is still removed
                // locally.
                try { io { api.post("/v1/app/deactivate", JsonObject(emptyMap()), t) } } catch (e: Throwable) {
                    AppLog.info("Pro: no se pudo quitar el aparato en la cuenta ($e); se quita aquí igual")
                }
            }
            forgetDevice()
            lock.withLock {
                Files.deleteIfExists(licenceFile)
                // Everything else is reset, including `earlyAccess`, but the last revision time
                // stays so the loop does not refresh at once.
                meta = Meta(lastChecked = meta.lastChecked)          // se olvida la cuenta, se queda la última revisión
                saveMeta()
                recompute()
            }
            AppLog.info("Pro: desactivado en este equipo")
        }
    }

    private suspend fun forgetDevice() {
        token = null; tokens.remove()
        meta = meta.copy(deviceId = null)
        saveMeta(); recompute()
    }

    override fun openAccount() = browse(accountUrl)

    /** Abre una URL en el navegador. */
    override fun open(url: String) = browse(url)

    /** Revisa ahora, sin esperar a la siguiente vuelta. */
    override fun checkNow() {
        if (api == null) return
        scope.launch { refresh() }
    }

    // ── Canal temprano ─────────────────────────────────────────────────

    /** Activa o desactiva el canal temprano. */
    override fun setEarlyAccess(on: Boolean) {
        meta = meta.copy(earlyAccess = on)
        saveMeta()
        recompute()
    }

    // ── Re-verificación ────────────────────────────────────────────────

    /**
     * Revalida contra la cuenta: el estado con el token del aparato y, si
     * hay licencia local, la lista de revocadas. Si la lista no se pudo
     * bajar, no se marca como revisado.
     */
    suspend fun refresh() {
        val api = api ?: return

        token?.let { t ->
            try {
                val tok = io { api.get("/v1/app/licence?v=${device.appVersion}", t) }
                applyStatus(tok)
            } catch (e: AccountApiException) {
                AppLog.info("Pro: refrescar la licencia: ${e.code}")
                // Only `device_revoked` drops the local token. Other account errors keep it for
                // the next revision.
                if (e.code == "device_revoked") forgetDevice()
            }
        }

        // La lista de revocadas no necesita token: se baja aunque no haya
        // cuenta enlazada.
        if (Files.isRegularFile(licenceFile)) {
            try {
                val text = io { api.getText("/v1/app/mail/revoked") }
                applyRevocations(text)
            } catch (e: AccountApiException) {
                AppLog.info("Pro: lista de revocadas: ${e.code}")
                // Returning here leaves `lastChecked` untouched, so the next wake of the loop
                // tries again. A failed licence call above does not block this.
                return
            }
        }

        // The time is recorded even when there is no licence file and so no list was requested.
        meta = meta.copy(lastChecked = clock()); saveMeta(); recompute()
    }

    /**
     * Aplica una lista de revocadas firmada: verifica, guarda y refresca la
     * caché. Una lista más vieja que la que ya hay no la pisa.
     */
    fun applyRevocations(text: String): Boolean {
        val list = ProRevocations.verify(text, keys)
            ?: run { AppLog.info("Pro: lista de revocadas con firma no válida: se ignora"); return false }
        val prev = revokedIssued
        // `issued` se compara por instante, no por cadena; si no se puede
        // leer, la lista nueva no gana.
        if (prev != null && runCatching {
                // An `issued` value that fails to parse, in either list, makes
                // `getOrDefault(true)` keep the current list. A list with the same instant as the
                // current one is accepted.
                Instant.parse(list.issued).isBefore(Instant.parse(prev))
            }.getOrDefault(true)
        ) return false
        writeAtomic(revokedFile, ProLicenses.normalize(text))
        // New ids are added to the built-in `ProLicenses.REVOKED`, so a downloaded list never
        // removes a built-in id.
        revoked = ProLicenses.REVOKED + list.ids
        revokedIssued = list.issued
        // Se avisa en el registro si la licencia local está en la lista.
        val id = (licenceText()?.let { ProLicenses.verify(it, revoked = emptySet(), today = null, keys = keys) }
            as? LicenseCheck.Valid)?.payload?.id
        if (id != null && id in list.ids) {
            AppLog.info("Pro: la licencia $id está revocada: vuelve la edición estándar")
        }
        recompute()
        return true
    }

    /**
     * El feed del canal temprano (URL y cabecera de autorización). Solo con
     * licencia vigente y el canal temprano elegido; si no, `null`.
     */

    fun proFeed(): Pair<String, UpdateHttp>? {
        val api = api ?: return null
        val t = token ?: return null
        // The feed needs a token, the early channel chosen, and a licence that is active right
        // now.
        if (!meta.earlyAccess || !_status.value.active) return null
        val url = "${api.base.trimEnd('/')}/v1/app/mail/updates/$EARLY_CHANNEL.json"
        val host = URI(url).host
        // El token solo va al propio host.
        return url to HttpGetter { uri: URI ->
            if (uri.host == host) mapOf("Authorization" to "1B-Device $t") else emptyMap()
        }
    }

    // ── Persistencia ───────────────────────────────────────────────────

    private fun saveLicence(text: String) {
        writeAtomic(licenceFile, text)
    }

    /** Escritura atómica: nunca se lee un fichero a medias. */
    private fun writeAtomic(f: Path, text: String) {
        Files.createDirectories(dir)
        // The temporary file sits next to the target, so the move stays on one file system. If
        // atomic moves are not supported, `Files.move` throws `AtomicMoveNotSupportedException`.
        val tmp = f.resolveSibling("${f.fileName}.tmp")
        Files.writeString(tmp, text)
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun loadRevoked() {
        // A missing or badly signed file leaves the built-in revocations in place.
        val text = runCatching { Files.readString(revokedFile) }.getOrNull() ?: return
        val list = ProRevocations.verify(text, keys) ?: return
        revoked = ProLicenses.REVOKED + list.ids
        revokedIssued = list.issued
    }

    private fun loadMeta(): Meta = runCatching {
        val o = json.parseToJsonElement(Files.readString(stateFile)).jsonObject
        Meta(
            accountEmail = o.str("accountEmail"),
            deviceId = o.str("deviceId"),
            activatedAt = o.long("activatedAt"),
            devicesUsed = o.int("devicesUsed"),
            devicesMax = o.int("devicesMax"),
            lastChecked = o.long("lastChecked"),
            earlyAccess = o.str("earlyAccess") == "true",
        )
    }.getOrDefault(Meta())

    private fun saveMeta() {
        try {
            val m = meta
            val o = JsonObject(
                buildMap {
                    m.accountEmail?.let { put("accountEmail", JsonPrimitive(it)) }
                    m.deviceId?.let { put("deviceId", JsonPrimitive(it)) }
                    m.activatedAt?.let { put("activatedAt", JsonPrimitive(it)) }
                    m.devicesUsed?.let { put("devicesUsed", JsonPrimitive(it)) }
                    m.devicesMax?.let { put("devicesMax", JsonPrimitive(it)) }
                    m.lastChecked?.let { put("lastChecked", JsonPrimitive(it)) }
                    // Null fields are left out, and `loadMeta` reads them back as null.
                    // `earlyAccess` is always written.
                    put("earlyAccess", JsonPrimitive(m.earlyAccess))
                },
            )
            writeAtomic(stateFile, o.toString())
        } catch (e: Throwable) {
            AppLog.error("Pro: no se pudo guardar el estado", e)
        }
    }

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull

    private data class Meta(
        val accountEmail: String? = null,
        val deviceId: String? = null,
        val activatedAt: Long? = null,
        val devicesUsed: Int? = null,
        val devicesMax: Int? = null,
        val lastChecked: Long? = null,
        val earlyAccess: Boolean = false,
    )

    private fun launchFlow(block: suspend () -> Unit) {
        /**
         * A new flow cancels the one still running, so only one sign-in runs at a time.
         */
        job?.cancel()
        /**
         * Only `AccountApiException` becomes `Failed`. Cancellation passes through, so
         * `cancelFlow` leaves the state it set to `Idle`.
         */
        job = scope.launch {
            try {
                block()
            } catch (e: AccountApiException) {
                _flow.value = ProFlow.Failed(kindOf(e.code))
            }
        }
    }

    private suspend fun <T> io(block: () -> T) = withContext(Dispatchers.IO) { block() }

    companion object {
        /** Producto en la cuenta. */
        const val PRODUCT = "mail"

        /** Nombre del canal temprano en el feed. */
        const val EARLY_CHANNEL = "early"

        /** Una hora, en milisegundos. */
        const val HOUR = 60 * 60 * 1000L

        /** Una semana, en milisegundos: intervalo de revisión por defecto. */
        const val WEEK = 7 * 24 * 60 * 60 * 1000L

        /** Página que ve el navegador a la vuelta del puente. */
        private fun page(msg: String) =
            "<!doctype html><meta charset=utf-8><title>1B Mail</title>" +
            "<body style=\"font:16px system-ui;margin:15vh auto;max-width:28em;" +
            "text-align:center;color:#1b1b1f\"><h1 style=\"font-weight:600\">1B Mail" +
            "</h1><p>${msg.replace("<", "&lt;")}</p></body>"

        /** Código de error de la API al tipo de fallo que muestra la UI; el resto, `SERVER`. */
        fun kindOf(code: String): String = when (code) {
            "rate_limited" -> "RATE_LIMITED"
            "offline" -> "OFFLINE"
            "invalid_code" -> "INVALID_CODE"
            "code_expired" -> "CODE_EXPIRED"
            "access_denied" -> "DENIED"
            "not_entitled" -> "NOT_ENTITLED"
            "code_used_up" -> "CODE_USED_UP"
            "device_limit" -> "DEVICE_LIMIT"
            "already_redeemed" -> "ALREADY_REDEEMED"
            "invalid_grant", "expired_token",
            "link_expired" -> "EXPIRED"
            else -> "SERVER"
        }
    }
}
