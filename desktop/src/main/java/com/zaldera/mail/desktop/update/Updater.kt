package com.zaldera.mail.desktop.update

import com.zaldera.mail.desktop.AppLog
import com.zaldera.mail.ui.common.UpdateController
import com.zaldera.mail.ui.common.UpdateInfo
import com.zaldera.mail.ui.common.UpdateMode
import com.zaldera.mail.ui.common.UpdateState
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Desktop update engine: checks the update feed, and for [UpdateMode.INSTALL]
 * builds downloads the installer into [dir] and verifies its size and sha256
 * against the feed entry before it can be applied. [UpdateMode.NOTIFY] never
 * downloads: it reports the version and links the download page.
 *
 * The UI observes [state]; every failure of a check ends up as a state.
 */
class Updater(
    /** The kind of install; it decides the update [mode]. */
    private val kind: InstallKind,
    private val currentVersion: String,
    private val feedUrl: String,
    private val dir: Path,
    private val scope: CoroutineScope,
    /** Whether automatic checks are enabled. */
    private val autoCheck: () -> Boolean,
    /** Language used to pick the release notes. */
    private val language: () -> String,
    private val http: UpdateHttp = PlainHttp,
    private val keys: Map<String, String> = UpdateFeed.TRUSTED_KEYS,
    /** Hands the downloaded artifact off for install; null disables installing. */
    private val applier: UpdateApplier? = null,
    /** Opens a URL in the browser. Defaults to a no-op. */
    private val browse: (String) -> Unit = {},
    /** Resolves the artifact URL for a platform key of the feed. */
    private val downloadUrl: suspend (String, UpdateFeed) -> String? = { platform, f -> f.downloads[platform]?.url },
    /** Pro feed source, or null to use [feedUrl]. */
    internal val proFeed: () -> Pair<String, UpdateHttp>? = { null },
    /** Current time in millis. */
    private val clock: () -> Long = System::currentTimeMillis,
    /** Minimum interval between automatic checks. */
    private val interval: Long = DAY,
    /** Invoked once the installer has been launched, so the app can exit. */
    var onQuitForUpdate: () -> Unit = {},
    private val autoInstall: Boolean =
        System.getProperty("onebmail.updateAutoInstall") == "true",
) : UpdateController {
    companion object {
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR

        /** Checks unless the last attempt is within the interval;
         * a last check more than an hour in the future re-checks too. */
        fun shouldAutoCheck(now: Long, lastCheck: Long?, enabled: Boolean, interval: Long = DAY): Boolean =
            enabled && (lastCheck == null || now - lastCheck >= interval || lastCheck > now + HOUR)

        const val DEFAULT_FEED = "https://updates.example/mail/updates/stable.json"

        /**
         * `-Donebmail.updateFeed` > `ONEBMAIL_UPDATE_FEED` > packaged
         * `onebmail-update.properties` `feedUrl` > [DEFAULT_FEED].
         */
        fun feedUrl(): String =
            System.getProperty("onebmail.updateFeed")?.takeIf { it.isNotBlank() }
                ?: System.getenv("ONEBMAIL_UPDATE_FEED")?.takeIf { it.isNotBlank() }
                ?: runCatching {
                    Updater::class.java.getResourceAsStream("/onebmail-update.properties")?.use {
                        // Any failure reading the resource falls through to DEFAULT_FEED, as does
                        // a blank feedUrl.
                        Properties().apply { load(it) }.getProperty("feedUrl")?.takeIf { p -> p.isNotBlank() }
                    }
                }.getOrNull()
                ?: DEFAULT_FEED

        fun sha256(file: Path): String {
            val md = MessageDigest.getInstance("SHA-256")
            Files.newInputStream(file).use { input ->
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    md.update(buffer, 0, n)
                }
            }
            // The hash is lowercase hex, two digits per byte. The feed's sha256 is compared with
            // ==, so the match is case-sensitive.
            return md.digest().toHex()
        }

        private fun ByteArray.toHex(): String =
            joinToString(separator = "") { "%02x".format(it) }

        /** Reads at most [max] bytes, refusing anything larger. */
        internal fun readLimited(input: InputStream, max: Int): ByteArray {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                // The size is checked after each buffer. At most max plus one buffer is held in
                // memory before the throw.
                if (out.size() > max) throw UpdateException(UpdateError.BAD_FEED, "feed too large")
            }
            return out.toByteArray()
        }
    }

    override val mode: UpdateMode = kind.mode

    private val stateFile = dir.resolve("state.json")
    private val resultFile = dir.resolve("result.json")

    private val internalState = MutableStateFlow<UpdateState>(UpdateState.Idle(null))
    override val state: StateFlow<UpdateState> = internalState.asStateFlow()

    private val internalDismissed = MutableStateFlow<String?>(null)
    /** Version whose prompt the user skipped; survives restarts. */
    override val dismissedVersion: StateFlow<String?> = internalDismissed.asStateFlow()

    private val lock = Mutex()
    internal var lastCheck: Long? = null
    private var feed: UpdateFeed? = null
    private var readyFile: Path? = null
    private var timer: Job? = null

    /** Whether this install checks for updates at all. */
    val enabled: Boolean get() = mode == UpdateMode.INSTALL || mode == UpdateMode.NOTIFY

    init {
        loadState()
        // Idle starts with the persisted lastCheck. readResult runs afterwards, so an installer
        // result replaces it.
        internalState.value = UpdateState.Idle(lastCheck)
        // Surface the result the installer left from a previous update.
        readResult()
    }

    /** Starts the periodic automatic check after [firstDelay]; disabled installs never start a timer. */
    fun start(firstDelay: Long = System.getProperty("onebmail.updateCheckDelayMs")?.toLongOrNull() ?: 30_000L) {
        // Repeated calls are ignored while a timer runs. After stop(), start() can run again.
        if (!enabled || timer != null) return
        timer = scope.launch {
            delay(firstDelay)
            while (true) {
                // The autoCheck setting and the clock are read on every tick, so toggling the
                // setting takes effect without a restart. The hourly tick only decides whether to
                // check, and the interval still applies.
                if (shouldAutoCheck(clock(), lastCheck, autoCheck(), interval)) runCheck(false)
                delay(HOUR)
            }
        }
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }

    /** A user "Check now". */
    override fun checkNow() {
        if (!enabled) return
        scope.launch { runCheck(true) }
    }

    /**
     * Fetches the feed and runs the check → download → verify flow.
     * Never throws into the caller: every failure becomes a state.
     */
    suspend fun runCheck(userInitiated: Boolean) {
        lock.withLock {
            try {
                val current = internalState.value
                // A staged or installing update is left alone.
                if (current is UpdateState.Ready || current is UpdateState.Installing) return@withLock
                internalState.value = UpdateState.Checking
                val fetched = withContext(Dispatchers.IO) {
                    val (url, client) = proFeed() ?: (feedUrl to http)
                    UpdateFeed.fetch(url, client, keys)
                }
                // This is recorded only after a successful fetch. A failed check leaves lastCheck
                // as it was, so the hourly timer tries again on its next tick.
                lastCheck = clock()
                saveState()
                feed = fetched
                if (!Versions.isNewer(fetched.version, currentVersion)) {
                    // This is non-null because it was assigned just above.
                    internalState.value = UpdateState.UpToDate(lastCheck!!)
                    // Up to date: any staged installer is useless.
                    cleanDownloads(keep = null)
                    return@withLock
                }
                val bin = kind.download
                val artifact = bin?.let { fetched.downloads[it] }
                val info = UpdateInfo(
                    fetched.version,
                    fetched.notesFor(language()),
                    artifact?.size,
                )
                val canInstall = mode == UpdateMode.INSTALL && bin != null && artifact != null && applier != null
                // A download URL is resolved only when installing is possible. Otherwise the
                // release is offered as Available, and the user follows a link.
                val downloadTarget = if (canInstall && bin != null) downloadUrl(bin, fetched) else null
                if (downloadTarget == null || artifact == null) {
                    // Nothing to download here: let the user see the release and open the link.
                    internalState.value = UpdateState.Available(info)
                    return@withLock
                }
                // A non-allowed download URL means a bad feed, not a bad download.
                if (!UpdateFeed.allowedUrl(downloadTarget)) {
                    // The download is refused before any bytes are fetched, and the failure is
                    // reported as BAD_FEED.
                    throw UpdateException(UpdateError.BAD_FEED, "insecure download url")
                }
                val file = download(downloadTarget, artifact, fetched.version, info)
                readyFile = file
                internalState.value = UpdateState.Ready(info)
                AppLog.info("Actualización ${fetched.version} descargada y comprobada: $file")
                // This is launched as a separate coroutine rather than run inline, because
                // restartToUpdate requires the Ready state set just above.
                if (autoInstall) scope.launch { restartToUpdate() }
            } catch (e: UpdateException) {
                AppLog.info("Actualizaciones: ${e.error} (${e.message})")
                internalState.value = UpdateState.Failed(e.error.name, e.message ?: "", userInitiated)
            } catch (e: CancellationException) {
                internalState.value = UpdateState.Idle(lastCheck)
                throw e
            } catch (e: Exception) {
                AppLog.error("Actualizaciones: fallo inesperado", e)
                // Unexpected errors are reported to the UI as OFFLINE.
                internalState.value = UpdateState.Failed("OFFLINE", e.message ?: "", userInitiated)
            }
        }
    }

    private suspend fun download(dlUrl: String, bin: UpdateFeed.Download, version: String, info: UpdateInfo): Path =
        withContext(Dispatchers.IO) {
            Files.createDirectories(dir)
            val ext = kind.download ?: "bin"
            val target = dir.resolve("1BMail-$version.$ext")
            if (Files.isRegularFile(target)) {
                // A leftover file for this version that already matches the size and hash is
                // reused without downloading again. Other versions' files are still removed.
                if (Files.size(target) == bin.size && sha256(target) == bin.sha256) {
                    cleanDownloads(keep = target)
                    return@withContext target
                }
                Files.deleteIfExists(target) // stale/corrupt leftover of this version → re-fetch
            }
            // This removes every "1BMail-" file in the directory, including a stale .part from an
            // interrupted run.
            cleanDownloads(keep = null)
            val part = dir.resolve("1BMail-$version.$ext.part")
            internalState.value = UpdateState.Downloading(info, 0f)
            try {
                http.get(dlUrl) { input, length ->
                    // A declared length must equal the feed's size; the hash always runs over every byte.
                    if (length > 0 && length != bin.size) {
                        throw UpdateException(UpdateError.BAD_DOWNLOAD, "size $length != ${bin.size}")
                    }
                    val md = MessageDigest.getInstance("SHA-256")
                    var bytes = 0L
                    var lastPct = -1
                    Files.newOutputStream(part).use { out ->
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            bytes += n
                            // This is checked before hashing and writing, so the part file never
                            // grows past the feed's size, even if the server sends more.
                            if (bytes > bin.size) {
                                throw UpdateException(UpdateError.BAD_DOWNLOAD, "longer than declared")
                            }
                            md.update(buffer, 0, n)
                            out.write(buffer, 0, n)
                            // Progress is a fraction of the feed size. For example, 50 of 200
                            // bytes gives 25, which is reported as 0.25.
                            val pct = (bytes * 100 / bin.size).toInt()
                            if (pct != lastPct) { // one update per percent, not per buffer
                                lastPct = pct
                                internalState.value = UpdateState.Downloading(info, pct / 100f)
                            }
                        }
                    }
                    // This catches a stream that ends early, which the per-read check above cannot
                    // see.
                    if (bytes != bin.size) {
                        throw UpdateException(UpdateError.BAD_DOWNLOAD, "size $bytes != ${bin.size}")
                    }
                    if (md.digest().toHex() != bin.sha256) {
                        throw UpdateException(UpdateError.BAD_DOWNLOAD, "sha256 mismatch")
                    }
                }
                // The move happens only after the size and hash checks pass, so a file named for a
                // version always holds verified bytes. A failed download never replaces it.
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
                target
            } catch (e: Exception) {
                Files.deleteIfExists(part) // a partial is never left behind
                if (e is CancellationException) throw e
                // An UpdateException keeps its own error. Any other exception, such as an I/O
                // error, becomes BAD_DOWNLOAD with the original as its cause.
                throw if (e is UpdateException && e.error == UpdateError.OFFLINE) e
                else (e as? UpdateException) ?: UpdateException(UpdateError.BAD_DOWNLOAD, e.message ?: "download", e)
            }
        }

    /**
     * Applies the staged update. Re-verifies the file's size and sha256 on disk,
     * then hands it to the [applier]:
     *   - launched           → [onQuitForUpdate] so the app closes;
     *   - null result        → back to Ready;
     *   - can't launch / failed re-verify → Failed.
     */
    override fun restartToUpdate() {
        val ready = (internalState.value as? UpdateState.Ready) ?: return
        val file = readyFile ?: return
        val swap = applier ?: return
        internalState.value = UpdateState.Installing(ready.info)
        scope.launch(Dispatchers.IO) {
            // This re-checks against the in-memory feed entry, because the file may have changed
            // between download and apply. Without a feed entry, the install is refused.
            val expected = kind.download?.let { feed?.downloads?.get(it) }
            if (expected == null || !Files.isRegularFile(file) ||
                Files.size(file) != expected.size || sha256(file) != expected.sha256
            ) {
                Files.deleteIfExists(file)
                readyFile = null
                internalState.value = UpdateState.Failed(
                    "BAD_DOWNLOAD", "file changed on disk", true, ready.info,
                )
                return@launch
            }
            // An exception from the applier counts as false and ends in INSTALL_FAILED. A null
            // result returns to Ready, so the user can try again.
            val outcome = runCatching { swap.apply(file, currentVersion, ready.info.version) }
                .onFailure { AppLog.error("No se pudo lanzar el instalador", it) }
                .getOrDefault(false)
            when (outcome) {
                null -> internalState.value = ready
                true -> {
                    AppLog.info("Instalador de ${ready.info.version} lanzado: la app se cierra para actualizar")
                    onQuitForUpdate()
                }
                false -> internalState.value = UpdateState.Failed(
                    "INSTALL_FAILED", "could not start installer", true, ready.info,
                )
            }
        }
    }

    /** Opens this platform's download, or the feed's release page. */
    override fun openDownload() {
        val f = feed ?: return
        val dl = kind.download?.let { f.downloads[it] }?.url
        if (dl != null) browse(dl) else f.page?.let(browse)
    }

    /**
     * Clears an Updated/Failed notice and remembers the version whose prompt
     * the user skipped, so it survives restarts.
     */
    override fun dismiss() {
        // A failure that carries release info falls back to Available, so its version is recorded
        // as dismissed below. Updated returns to Idle and records nothing.
        when (val s = internalState.value) {
            is UpdateState.Updated -> internalState.value = UpdateState.Idle(lastCheck)
            is UpdateState.Failed ->
                internalState.value = s.info?.let { UpdateState.Available(it) } ?: UpdateState.Idle(lastCheck)
            else -> {}
        }
        // This reads the state after the reset above, so dismissing a failed download still
        // remembers that version.
        val version = when (val s = internalState.value) {
            is UpdateState.Available -> s.info.version
            is UpdateState.Ready -> s.info.version
            is UpdateState.Downloading -> s.info.version
            else -> null
        }
        if (version != null) {
            internalDismissed.value = version
            saveState()
        }
    }

    // ---- persistence ------------------------------------------------------

    private fun loadState() {
        runCatching {
            // A missing or malformed state file leaves lastCheck null and nothing dismissed, which
            // triggers an automatic check.
            val o = Json.parseToJsonElement(Files.readString(stateFile)).jsonObject
            lastCheck = (o["lastCheck"] as? JsonPrimitive)?.longOrNull
            internalDismissed.value = (o["dismissed"] as? JsonPrimitive)?.contentOrNull
        }
    }

    private fun saveState() {
        runCatching {
            Files.createDirectories(dir)
            val o = buildJsonObject {
                lastCheck?.let { put("lastCheck", it) }
                internalDismissed.value?.let { put("dismissed", it) }
            }
            val tmp = dir.resolve("state.json.tmp")
            Files.writeString(tmp, o.toString())
            // The write goes to a temp file and is then moved atomically, so a crash leaves either
            // the old state.json or the new one, never a partial file.
            Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { AppLog.error("No se pudo guardar el estado de actualizaciones", it) }
    }

    /**
     * Consumes the JSON the installer wrote after applying. Success requires
     * `ok` and a [currentVersion] that reaches `to`; it marks Updated and cleans
     * downloads. Otherwise the install failed and a failure is surfaced. The
     * file is removed either way.
     */
    private fun readResult() {
        if (!Files.isRegularFile(resultFile)) return
        runCatching {
            // A leading byte-order mark is stripped, because the JSON parser rejects it.
            val o = Json.parseToJsonElement(Files.readString(resultFile).trimStart('\uFEFF')).jsonObject
            val okFlag = (o["ok"] as? JsonPrimitive)?.booleanOrNull == true
            val from = (o["from"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            val to = (o["to"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            val code = (o["code"] as? JsonPrimitive)?.intOrNull
            // The install counts as applied when the running version is at or beyond "to". A
            // missing "ok" flag counts as failure.
            val appliedForCurrent = okFlag && Versions.compare(currentVersion, to) >= 0
            if (appliedForCurrent) {
                AppLog.info("Actualizado de $from a $to")
                internalState.value = UpdateState.Updated(from, to, null)
                cleanDownloads(keep = null)
            } else {
                val log = (o["log"] as? JsonPrimitive)?.contentOrNull
                AppLog.info("La instalación de $to falló (código $code); sigue la $currentVersion. Registro: $log")
                internalState.value = UpdateState.Failed("INSTALL_FAILED", "msiexec ${code ?: "?"}", true)
            }
        }.onFailure { AppLog.error("No se pudo leer el resultado del instalador", it) }
        // The file is deleted even when parsing failed, so a bad result is reported only once.
        runCatching { Files.deleteIfExists(resultFile) } // consumed once, never re-read
    }

    /** Deletes every downloaded artifact except [keep]. */
    private fun cleanDownloads(keep: Path?) {
        // Errors, including a missing directory, are ignored.
        runCatching {
            Files.list(dir).use { stream ->
                stream.filter { it != keep && it.fileName.toString().startsWith("1BMail-") }
                    .forEach { Files.deleteIfExists(it) }
            }
        }
    }
}
