package com.zaldera.mail.render.jcef

import com.jetbrains.cef.JCefAppConfig
import com.jetbrains.cef.no_sandbox
import com.jetbrains.cef.onInitialization
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.cef.CefApp
import org.cef.CefSettings
import org.cef.browser.CefRequestContext
import org.cef.handler.CefAppHandlerAdapter

object JcefRuntime {

    /** `true` only if the JCEF classes are on the classpath. This is a
     *  **runtime resolution check**, not a compile-time flag. */
    val isPresent: Boolean by lazy {
        try {
            // Both classes must resolve. Any Throwable, linkage errors included, means absent, and
            // the result is computed once.
            Class.forName("org.cef.CefApp")
            Class.forName("com.jetbrains.cef.JCefAppConfig")
            true
        } catch (_: Throwable) {
            false
        }
    }

    private var app: CefApp? = null

    /** Why CEF failed to start, or `null` if it started / isn't tried. */
    @Volatile
    var failure: String? = null
        private set

    /** Whether CEF was started with the sandbox enabled. */
    @Volatile
    var sandboxed: Boolean = false
        private set

    /** Completes once CEF has reported its initialization state. */
    private val ready = CompletableDeferred<Unit>()

    /** Lazily start CEF and return the [CefApp], or `null` if it cannot run
     *  (no JCEF classes, init failure). The reason is exposed via [failure].
     *  Idempotent & cached. */
    @Synchronized
    fun app(): CefApp? {
        if (app != null) return app
        // A recorded failure is never retried, and app() stays null for the life of the process.
        if (failure != null || !isPresent) return null
        return try {
            start().also { app = it }
        } catch (t: Throwable) {
            // Example: "IllegalStateException: CefApp.startup devolvió false".
            failure = "${t.javaClass.simpleName}: ${t.message}"
            null
        }
    }


    private fun start(): CefApp {
        // Start from the JBR app args; their --disable-features entries are
        // merged into the single --disable-features flag built below.
        val config = JCefAppConfig.getInstance()
        val base = config.getAppArgsAsList()
        // Example: base ["--x", "--disable-features=A,B"] gives jbrFeatures [A, B] and args
        // ["--x"]. The flag built below becomes "A,B,NetworkPrediction,…", with blanks dropped and
        // the first occurrence kept on duplicates.
        val jbrFeatures = base.filter { it.startsWith("--disable-features=") }
            .flatMap { it.substringAfter('=').split(",") }
        val args = base.filterNot { it.startsWith("--disable-features=") }.toMutableList()

        // Block JS at the Blink level.
        args.add("--blink-settings=scriptEnabled=false,preferredColorScheme=1")
        // Software rendering unless `onebmail.jcef.gpu=true` is set.
        if (System.getProperty("onebmail.jcef.gpu") != "true") {
            args.add("--disable-gpu")
            args.add("--disable-gpu-compositing")
        }
        // Privacy hardening, merged with and deduplicated against the inherited list.
        args.add(
            "--disable-features=" + (jbrFeatures + listOf(
                "NetworkPrediction", "Prefetch", "PrefetchPrivacyChanges",
                "DnsOverHttps", "AutofillServerCommunication", "MediaRouter",
                "OptimizationHints", "Translate", "InterestFeedContentSuggestions",
                "SpareRendererForSitePerProcess",
                "AimEligibilityService", "AimServerEligibilityEnabled",
                "AimServerRequestOnStartupEnabled", "AimEnabled",
                "NetworkTimeServiceQuerying",
            )).filter { it.isNotBlank() }.distinct().joinToString(",")
        )
        args.addAll(
            listOf(
                "--dns-prefetch-disable",
                "--disable-component-update", "--disable-background-networking",
                "--disable-sync", "--disable-extensions", "--disable-spell-checking",
                "--no-pings", "--disable-breakpad", "--disable-domain-reliability",
                "--metrics-recording-only", "--no-first-run",
            )
        )
        // Network block: 127.0.0.1:1 is a dead local port, and `<-loopback>`
        // sends loopback traffic through that proxy as well.
        args.add("--proxy-server=http://127.0.0.1:1")
        args.add("--proxy-bypass-list=<-loopback>")
        // CEF user data lives under the cache root.
        val root = rootCachePath()
        // A failure to create the directory is ignored, and the path is still passed to CEF.
        runCatching { Files.createDirectories(root) }
        args.add("--user-data-dir=$root")
        // Extra space-separated switches from `onebmail.jcef.extra`.
        System.getProperty("onebmail.jcef.extra")?.let { args.addAll(it.split(" ").filter { a -> a.isNotBlank() }) }

        val argsArray = args.toTypedArray()
        // startup must succeed before getInstance. A false result throws, and app() records it in
        // failure.
        check(CefApp.startup(argsArray)) { "CefApp.startup devolvió false" }
        // The handler gets the same argument array that startup received.
        CefApp.addAppHandler(object : CefAppHandlerAdapter(argsArray) {})

        val settings = config.cefSettings
        // Off-screen rendering.
        settings.windowless_rendering_enabled = true
        // Only surface real errors.
        settings.log_severity = CefSettings.LogSeverity.LOGSEVERITY_ERROR
        // CEF's own log goes into the cache root.
        settings.log_file = rootCachePath().resolve("debug.log").toString()
        settings.cache_path = null
        // Do not persist session cookies.
        settings.persist_session_cookies = false
        // Fixed rendering locale, independent of the system locale.
        settings.locale = "en-US"
        val sandbox = sandboxDecision()
        settings.no_sandbox = !sandbox
        // With the sandbox on Windows, drop the subprocess override so CEF
        // uses its default subprocess.
        if (sandbox && isWindows) settings.browser_subprocess_path = null
        // This is set before initialization finishes, so it reflects the settings chosen, not a
        // confirmed start.
        sandboxed = sandbox

        val cefApp = CefApp.getInstance(settings)
        cefApp.onInitialization({ state ->
            if (state == CefApp.CefAppState.INITIALIZED) {
                // Shared request context for all browsers.
                context = runCatching { CefRequestContext.createContext(null) }.getOrNull()
            }
            // Ready even on failure so awaitReady never blocks a load.
            ready.complete(Unit)
        }, true)
        return cefApp
    }

    /** `true` once CEF has reported its initialization state. */
    val isReady: Boolean get() = ready.isCompleted

    /** Waits at most 10 s until CEF is ready. Returns at once if CEF can't
     *  start ([app] returns null). */
    suspend fun awaitReady() {
        // Calling app() here starts CEF as a side effect.
        if (app() == null) return
        // The timeout result is discarded, so callers cannot tell a timeout from readiness;
        // isReady can.
        withTimeoutOrNull(10_000) { ready.await() }
    }

    /** Root of all CEF user data on disk. Overridable via the
     *  `onebmail.jcef.root` property. */
    fun rootCachePath(): Path {
        // A blank property falls through to the platform default.
        System.getProperty("onebmail.jcef.root")?.takeIf { it.isNotBlank() }?.let {
            return Path.of(it)
        }
        val home = System.getProperty("user.home")
        return if (isWindows) {
            val local = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() } ?: "$home\\AppData\\Local"
            Path.of(local, "Example Vendor", "Example Reader", "cef")
        } else Path.of(
            // A relative XDG_DATA_HOME is ignored.
            System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() && Path.of(it).isAbsolute }
                ?: "$home/.local/share",
            "examplereader", "cef"
        )
    }

    private val isWindows: Boolean = System.getProperty("os.name").lowercase().startsWith("windows")

    /** Shared request context, set once CEF is initialized. */
    @Volatile private var context: CefRequestContext? = null

    /** The shared request context (null if CEF init failed or hasn't finished). */
    fun requestContext(): CefRequestContext? = context

    /** Whether CEF runs sandboxed.
     *  Windows: only if `onebmail.jcef.sandbox` isn't `false` and
     *  `jcef.sandbox.ptr` is set.
     *  Elsewhere `onebmail.jcef.sandbox=true/false` wins; non-Linux defaults to
     *  sandboxed; Flatpak runs unsandboxed; otherwise Linux is sandboxed unless
     *  unprivileged user namespaces are blocked and no setuid `chrome-sandbox`
     *  helper exists. */
    fun sandboxDecision(): Boolean {
        // `toBoolean()` is true only for "true", ignoring case, so any other set value such as
        // "yes" forces the sandbox off.
        val forced = System.getProperty("onebmail.jcef.sandbox")?.toBoolean()
        if (isWindows) {
            // On Windows the property can only veto the sandbox. Setting it to true cannot enable
            // it without `jcef.sandbox.ptr`.
            return forced != false && !System.getProperty("jcef.sandbox.ptr").isNullOrBlank()
        }
        if (forced != null) return forced
        val os = System.getProperty("os.name").lowercase()
        if (!os.contains("linux")) return true
        if (File("/.flatpak-info").exists()) return false

        // Trimmed file contents, or null if unreadable.
        fun read(p: String): String? = runCatching { File(p).readText().trim() }.getOrNull()

        // A missing or unreadable file gives null, which matches neither "0" nor "1", so absent
        // knobs never count as blocking.
        val usernsBlocked = read("/proc/sys/kernel/unprivileged_userns_clone") == "0" ||
            read("/proc/sys/kernel/apparmor_restrict_unprivileged_userns") == "1" ||
            read("/proc/sys/user/max_user_namespaces") == "0"
        return !usernsBlocked || setuidHelper()
    }

    /** `true` if `lib/chrome-sandbox` under `java.home` is owned by root and
     *  has the setuid bit set. */
    private fun setuidHelper(): Boolean {
        return try {
            val p = Path.of(System.getProperty("java.home"), "lib", "chrome-sandbox")
            // Reading the `unix` view throws where it is unsupported, and a missing file throws
            // too; both end in the catch and count as no helper.
            val mode = Files.getAttribute(p, "unix:mode") as Int
            val uid = Files.getAttribute(p, "unix:uid") as Int
            // Infix `and` binds tighter than `!=`, so this tests `(mode and 2048) != 0`; 2048 is
            // octal 4000, the setuid bit. Example: mode 0o104755 with uid 0 gives true.
            uid == 0 && mode and 0b100000000000 != 0 // root + setuid bit
        } catch (e: Throwable) { false }
    }

    /** One line describing the running Chromium version. */
    fun version(): String = try {
        // This reads the field, not app(), so version() never starts CEF and returns "—" until it
        // runs.
        val v = this.app?.version?.toString()
        if (v == null) "—"
        else {
            // keep just the informative part: "Chromium Version = …"
            Regex("Chromium Version = ([0-9.]+)").find(v)?.let { "Chromium ${it.groupValues[1]}" }
                ?: v.replace('\n', ' ')
        }
    } catch (t: Throwable) { "?" }

    /** Stop CEF: dispose the pool, the shared request context and the app. */
    @Synchronized
    fun shutdown() {
        val a = app ?: return
        // The field is cleared before disposal, so failure stays null and a later app() call
        // starts CEF again.
        app = null
        // The pool is disposed first, then the shared context, then the app.
        JcefPool.disposeAll()
        runCatching { context?.dispose() }
        context = null
        runCatching { a.dispose() }
    }

}
