package com.zaldera.mail.desktop

import com.zaldera.mail.auth.EngineTokenProvider
import com.zaldera.mail.auth.RealAuthService
import com.zaldera.mail.auth.secrets.RealSecretVault
import com.zaldera.mail.auth.secrets.SecretStore
import com.zaldera.mail.auth.secrets.detect
import com.zaldera.mail.core.accounts.JsonAccountRepository
import com.zaldera.mail.core.accounts.RealAccountSetup
import com.zaldera.mail.core.accounts.transfer.BundleCertificate
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.Notifier
import com.zaldera.mail.core.api.OAuthProviderId
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.ThemeMode
import com.zaldera.mail.core.classify.RuleInboxClassifier
import com.zaldera.mail.core.fake.Fakes
import com.zaldera.mail.core.importer.JnaRegistryReader
import com.zaldera.mail.core.importer.RealOutlookImporter
import com.zaldera.mail.core.importer.RealThunderbirdImporter
import com.zaldera.mail.core.ops.ImapOperationQueue
import com.zaldera.mail.core.pro.DeviceIdentity
import com.zaldera.mail.core.pro.ImapScheduleService
import com.zaldera.mail.core.pro.ImapSnoozeService
import com.zaldera.mail.core.pro.ImapTemplateService
import com.zaldera.mail.core.pro.inbox.InboxProRuntime
import com.zaldera.mail.core.pro.newsletters.ImapNewsletterService
import com.zaldera.mail.core.rules.ProfileFilterSource
import com.zaldera.mail.core.rules.RuleRunner
import com.zaldera.mail.core.rules.StoreRuleData
import com.zaldera.mail.core.send.ImapMailSender
import com.zaldera.mail.core.send.QuoteLabels
import com.zaldera.mail.core.sync.ImapMailSync
import com.zaldera.mail.core.sync.SyncConfig
import com.zaldera.mail.core.sync.VaultCredentialSource
import com.zaldera.mail.core.thread.JwzThreadIndex
import com.zaldera.mail.engine.DesktopEngine
import com.zaldera.mail.render.JsoupHtmlRenderer
import com.zaldera.mail.store.DataDirs
import com.zaldera.mail.store.SqliteMailStore
import com.zaldera.mail.store.setOverride
import com.zaldera.mail.ui.common.ProGate
import java.io.File
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.time.LocalTime
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Cableado manual de la app: el único lugar donde se construye el grafo.
 *
 * [fakes] compone los servicios en memoria; [real] compone la app con almacén,
 * IMAP y llavero reales. [create] elige [fakes] cuando `onebmail.fakes` o
 * `ONEBMAIL_FAKES` lo piden, y [real] en caso contrario.
 */
object AppGraph {

    /**
     * ¿Se pidió por configuración el modo `fakes`? Lee `-Donebmail.fakes` o la
     * variable `ONEBMAIL_FAKES`. Solo un valor explícito `true`/`1`/`yes` (sin
     * distinguir mayúsculas) lo activa; cualquier otra cosa, o ausente, ⇒ real.
     */
    fun fakesRequested(
        property: String? = System.getProperty("onebmail.fakes"),
        env: String? = System.getenv("ONEBMAIL_FAKES"),
    ): Boolean {
        val truthy = setOf("true", "1", "yes")
        // Either source is enough. A property of "false" does not override ONEBMAIL_FAKES=1, and "
        // true" with a leading space matches neither.
        return property?.lowercase() in truthy || env?.lowercase() in truthy
    }

    /**
     * Crea el runtime según el perfil solicitado: con fakes todo es en memoria
     * ([fakes]); por defecto la app REAL ([real]) con el llavero de [keychainFromSystem].
     */
    fun create(
        notifier: Notifier? = null,
        fakes: Boolean = fakesRequested(),
    ): AppRuntime =
        if (fakes) {
            // The fake runtime carries only services and close, with no store, vault or engine.
            AppRuntime(
                services = this.fakes(),
                onClose = fakeClose(),
            )
        } else {
            // The notifier only reaches the real wiring; the fake services keep the one
            // Fakes.create gives them.
            real(notifier = notifier, keychain = keychainFromSystem())
        }

    /**
     * Cierre de los fakes: no hace nada, salvo con `onebmail.debugHangOnClose=true`,
     * que simula un cierre que se cuelga para diagnóstico.
     */
    private fun fakeClose(): suspend () -> Unit =
        if (System.getProperty("onebmail.debugHangOnClose") != "true") {
            {}
        } else {
            {
                System.err.println("1B Mail: FX1: cierre colgado a propósito (onebmail.debugHangOnClose)")
                // Thread.sleep blocks the calling thread outright, not just the coroutine, so this
                // close never returns.
                Thread.sleep(Long.MAX_VALUE)
            }
        }

    /** Por defecto detecta el llavero del SO; `onebmail.testKeychain=/ruta` lo
     *  desvía a un llavero de PRUEBAS en archivo ([FileTestKeychain]). No es una
     *  función de producto: solo la activa quien prueba. */
    fun keychainFromSystem(): () -> SecretStore? {
        // A blank value counts as unset and falls through to the OS keychain.
        val path = System.getProperty("onebmail.testKeychain")?.takeIf { it.isNotBlank() }
        if (path != null) {
            System.err.println("1B Mail: llavero de PRUEBAS en $path (no usar con cuentas reales)")
            return { FileTestKeychain(Path.of(path)) }
        }
        // Returned as a factory, so no keychain is opened until the vault calls it.
        return { SecretStore.detect() }
    }

    /** Servicios en memoria para el perfil de fakes. */
    fun fakes(): MailServices {
        // Session overrides are applied to the fake settings too, after the demo quick rules.
        val settings = sessionOverrides(fakeQuickRules(AppSettings()))
        // `onebmail.fakeLocale` elige el idioma de los datos de ejemplo; si falta o
        // está en blanco, se usa `onebmail.lang`.
        val locale = System.getProperty("onebmail.fakeLocale")?.takeIf { it.isNotBlank() }
            ?: System.getProperty("onebmail.lang")
        val gated = Fakes.create(
            settings = settings,
            english = Fakes.isEnglish(locale),
        )
        // Perfil de demo Pro: prepara la bandeja Pro de ejemplo.
        if (System.getProperty("onebmail.fakePro") == "true") {
            // Failures in the demo setup are swallowed so the fakes still start. runBlocking holds
            // the caller until the setup finishes.
            runBlocking { runCatching { Fakes.setupProScreenshotInboxPro(gated) } }
        }
        return withRealSanitizer(gated)
    }

    /** Con `onebmail.fakePro=true`, los fakes arrancan con reglas rápidas ya configuradas. */
    private fun fakeQuickRules(s: AppSettings): AppSettings =
        if (System.getProperty("onebmail.fakePro") == "true") {
            s.copy(
                quickRuleSenders = setOf(
                    "deals@cheapflights-now.biz",
                    "@promo-blast.net",
                    "win@lottery-claims.info",
                ),
                quickRuleLabels = setOf("work:marta"),
            )
        } else {
            s
        }

    /**
     * Los fakes con el renderizador HTML real ([JsoupHtmlRenderer]). Con
     * `onebmail.fakeSettingsFile` los ajustes se guardan en ese archivo
     * ([JsonSettings]) en vez de quedarse en memoria.
     */
    private fun withRealSanitizer(s: MailServices): MailServices = MailServices(
        accounts = s.accounts,
        accountSetup = s.accountSetup,
        sync = s.sync,
        store = s.store,
        search = s.search,
        operations = s.operations,
        sender = s.sender,
        classifier = s.classifier,
        auth = s.auth,
        vault = s.vault,
        html = JsoupHtmlRenderer(),
        importer = s.importer,
        notifier = s.notifier,
        settings = System.getProperty("onebmail.fakeSettingsFile")?.takeIf { it.isNotBlank() }?.let {
            // File-backed settings get the same session overrides. A blank path keeps the
            // in-memory settings from Fakes.
            JsonSettings(
                file = Path.of(it),
                overrides = ::sessionOverrides,
            )
        } ?: s.settings,
        clock = s.clock,
        isFake = s.isFake,
        outlookImporter = s.outlookImporter,
        trustedCertificates = s.trustedCertificates,
        pro = s.pro,
    )

    /**
     * Cableado REAL. Compone:
     *
     * - Almacén + búsqueda → [SqliteMailStore].
     * - Cuentas → [JsonAccountRepository] integrado con el almacén ([IntegratedAccounts]).
     * - Sincronización → [ImapMailSync] con agrupado JWZ, tras [VaultGatedSync].
     * - Cola de operaciones → [ImapOperationQueue].
     * - Envío → [ImapMailSender].
     * - Pro → plantillas, envío programado, posponer, reglas, newsletters e Inbox Pro.
     * - Autenticación → [RealAuthService]; renderizado → [JsoupHtmlRenderer];
     *   importación → [RealThunderbirdImporter] (y [RealOutlookImporter] en Windows).
     *
     * @param dataDir dónde viven el almacén, secrets.json, accounts.json y los borradores.
     * @param configDir dónde viven settings.json y rules.json.
     * @param notifier avisos al usuario; sin él, [SilentNotifier].
     * @param syncConfig configuración de la sincronización.
     * @param clock reloj inyectable.
     * @param startSyncAutomatically `false` para componer sin arrancar los bucles.
     * @param keychain el [SecretStore] del [RealSecretVault]; por defecto el del SO.
     * @return el runtime con los servicios reales y su cierre.
     */
    @Suppress("LongMethod")
    fun real(
        dataDir: Path = DataDirs.dataDir(),
        configDir: Path = ConfigDirs.configDir(),
        notifier: Notifier? = null,
        syncConfig: SyncConfig = SyncConfig(),
        clock: Clock = Clock.systemDefaultZone(),
        startSyncAutomatically: Boolean = true,
        keychain: () -> SecretStore? = { SecretStore.detect() },
    ): AppRuntime {
        // Set before anything else, so DataDirs lookups during the rest of the wiring resolve to
        // the dataDir passed here.
        DataDirs.setOverride { dataDir }
        // `onebmail.timing=true` cronometra cada etapa del cableado por stderr.
        val timing = System.getProperty("onebmail.timing") == "true"
        val t0 = System.nanoTime()
        fun mark(what: String) {
            // Elapsed time is truncated to whole milliseconds: 1_999_999 ns since t0 prints +1 ms.
            if (timing) System.err.println("1B Mail:   AppGraph $what +${(System.nanoTime() - t0) / 1_000_000} ms")
        }

        val settings = JsonSettings(
            configDir.resolve("settings.json"),
            overrides = ::sessionOverrides,
        )
        val opened = SqliteMailStore.open(dataDir, clock.zone, clock)
        val store = opened.sqlite
        mark("almacén abierto")
        // One engine is shared by sync, sender, account setup and the trusted-certificate list.
        val engine = DesktopEngine.init(dataDir.toFile())
        val vault = RealSecretVault(dataDir.resolve("secrets.json"), keychain)
        val auth = RealAuthService(vault)
        val jsonAccounts = JsonAccountRepository(dataDir.resolve("accounts.json"), vault)
        val accounts = IntegratedAccounts(jsonAccounts, store)
        mark("cuentas")
        // `real(...)` no es suspend: el clasificador se carga con runBlocking.
        val inboxClassifier = runBlocking { RuleInboxClassifier.create(store) }
        mark("clasificador")
        // El usuario del token sale de la autenticación; si no lo hay, el de la cuenta.
        val syncCredentials = VaultCredentialSource(vault, auth) { account ->
            EngineTokenProvider(
                auth,
                account.id,
                runBlocking { auth.accountEmail(account.id) } ?: account.incoming.username,
            )
        }
        val sync = ImapMailSync(
            accounts = accounts,
            mailStore = store,      // MailStore para lecturas
            writer = store,         // MailStoreWriter para upserts
            threadIndex = JwzThreadIndex(),
            classifier = inboxClassifier,
            credentials = syncCredentials,
            engine = engine,
            config = syncConfig,
            clock = clock,
            correspondents = store,
        )
        // Ámbito de larga vida de los servicios; se cancela al cerrar.
        val svcScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // La sincronización expuesta espera a que el almacén de secretos esté listo.
        val gatedSync = VaultGatedSync(sync, svcScope) { vault.open() }
        // Set only after ImapMailSync is built, because the sync itself takes accounts as input;
        // this late assignment closes that loop.
        accounts.sync = sync

        // The queue, sender, Pro services and rules all get the raw sync, not gatedSync. Only the
        // MailServices handed out below waits for the vault.
        val queue = ImapOperationQueue(
            store,
            store,
            sync,
            inboxClassifier,
            store,
            clock,
        )
        val device = DeviceIdentity.load(dataDir.toFile())
        // The lateness lambda reads settings on every call, so changes apply without rebuilding
        // the sender. A late-minutes value of 0 or below is raised to 1, giving
        // Duration.ofMinutes(1).
        val sender = ImapMailSender(
            accounts = accounts,
            mailStore = store,
            writer = store,
            resolver = sync,
            imap = sync,
            engine = engine,
            credentials = syncCredentials,
            draftStoreDir = dataDir.resolve("drafts").toFile(),
            clock = clock,
            quoteLabels = quoteLabelsProvider(clock),
            deviceId = device,
            lateness = {
                val current = settings.values.value
                val base = current.sendLaterLatePolicy
                val threshold = current.sendLaterLateMinutes.coerceAtLeast(1)
                base to Duration.ofMinutes(threshold.toLong())
            },
        )
        // Pro state files live under dataDir/pro, while rules.json stays in configDir.
        val proDir = dataDir.resolve("pro").toFile()
        val snooze = ImapSnoozeService(accounts, store, store, sync, File(proDir, "snooze.json"), clock)
        val schedule = ImapScheduleService(sender, accounts, store, store, sync, device, svcScope)
        val templates = ImapTemplateService(
            accounts,
            store,
            sync,
            File(proDir, "templates.json"),
            clock,
        )
        val importer = RealThunderbirdImporter(
            accounts,
            vault,
            hasGoogle = { auth.providers.contains(OAuthProviderId.GOOGLE) },
        )
        // morningAt is read on every call. A quickMorning of "7:30" fails LocalTime.parse, which
        // needs "07:30", and falls back to 8:00.
        val rules = RuleRunner(
            data = StoreRuleData(accounts, store, sync, sync, store),
            ops = queue,
            snooze = snooze,
            persistFile = configDir.resolve("rules.json").toFile(),
            stateFile = File(proDir, "rules-state.json"),
            clock = clock,
            // Hora de «mañana» de los ajustes; si no se puede leer, las 8:00.
            morningAt = {
                runCatching { LocalTime.parse(settings.values.value.quickMorning) }
                    .getOrDefault(LocalTime.of(8, 0))
            },
            isPro = { ProGate.allowed(ProFeature.RULES) },
            filterSource = ProfileFilterSource(importer),
        )
        val newsletters = ImapNewsletterService(
            data = store,
            headers = store.listHeaders,
            imap = sync,
            ops = sender,
            queue = queue,
            hasUnsubLink = inboxClassifier,
            settings = settings,
            manual = File(proDir, "subscriptions.json"),
            clock = clock,
        )
        val inboxPro = InboxProRuntime(
            classifier = inboxClassifier,
            accounts = accounts,
            threads = store,
            messages = store,
            writer = store,
            endpoints = store,
            sync = sync,
            settings = settings,
            queue = queue,
            homeAccountId = { templates.homeAccount.value },
            actorDeviceId = device.id,
            clock = clock,
            isPro = { feature -> ProGate.allowed(feature) },
        )
        val pro = ProServices(templates, schedule, snooze, rules, newsletters, inboxPro.services)
        val folderNames = FolderNames(svcScope)
        val accountSetup = RealAccountSetup({ engine })
        // Only the store exposed in MailServices carries localized folder names. Search and every
        // internal service keep using the raw store.
        val localizedStore = LocalizedFolderStore(store, folderNames.names)
        val services = MailServices(
            accounts = accounts,
            accountSetup = accountSetup,
            sync = gatedSync,
            store = localizedStore,
            search = store,
            operations = queue,
            sender = sender,
            classifier = inboxClassifier,
            auth = auth,
            vault = vault,
            html = JsoupHtmlRenderer(),
            importer = importer,
            notifier = notifier ?: SilentNotifier,
            settings = settings,
            clock = clock,
            isFake = false,
            // El importador de Outlook solo existe en Windows.
            outlookImporter = if (System.getProperty("os.name").orEmpty().startsWith("Windows")) {
                // If os.name is absent it reads as empty, so no Outlook importer is built.
                RealOutlookImporter(
                    accounts,
                    vault,
                    JnaRegistryReader(),
                    hasGoogle = { auth.providers.contains(OAuthProviderId.GOOGLE) },
                    discover = { email -> accountSetup.discover(email) },
                )
            } else {
                null
            },
            trustedCertificates = {
                engine.acceptedCertificates().map { (host, port, fingerprint) ->
                    BundleCertificate(host, port, fingerprint)
                }
            },
            pro = pro,
        )
        mark("servicios")
        // Accounts are mirrored into the store in the background, so real returns before that is done.
        svcScope.launch { accounts.mirrorAll() }

        // Los bucles de red solo arrancan en la app; las composiciones de prueba no.
        if (startSyncAutomatically) {
            gatedSync.start()
            startPro(pro, snooze, svcScope)
            newsletters.start(svcScope)
            inboxPro.start(svcScope)
        } else {
            // Without the network loops, Inbox Pro screening is refreshed once here instead of
            // through start.
            inboxPro.refreshScreening()
        }
        // Settings are flushed before svcScope is cancelled, and the Pro loops are stopped before
        // the sync they use.
        return AppRuntime(
            services = services,
            sqlite = store,
            vault = vault,
            engine = engine,
            sender = sender,
            onClose = {
                snooze.stop()
                newsletters.stop()
                inboxPro.stop()
                // Primero la sincronización, después la cola y el envío; un fallo
                // en cualquiera no impide cerrar el resto.
                runCatching { gatedSync.stop() }
                runCatching { queue.close() }
                runCatching { sender.close() }
                settings.flush()
                svcScope.cancel()
                // El almacén se cierra el último.
                opened.close()
            },
        )
    }

    /** Arranca posponer, reglas y los servicios Pro en [scope]. */
    private fun startPro(
        pro: ProServices,
        snooze: ImapSnoozeService,
        scope: CoroutineScope,
    ) {
        snooze.start(scope)
        // Rules may be absent. Each start runs in its own coroutine. With the SupervisorJob scope
        // from real, one failing start does not cancel the others.
        pro.rules?.let { r -> scope.launch { r.start() } }
        scope.launch { pro.start() }
    }

    /**
     * Etiquetas de la cita con el locale vigente: se recalculan cuando cambia
     * `Locale.getDefault()` y se guardan en caché mientras no cambie.
     */
    private fun quoteLabelsProvider(clock: Clock): () -> QuoteLabels {
        var cache: Pair<Locale, QuoteLabels>? = null
        return {
            val live = Locale.getDefault()
            val hit = cache
            // Labels are rebuilt only when the default locale differs from the cached one, by
            // equality. A change replaces the single cached pair, so alternating between two
            // locales rebuilds on every switch.
            cache?.takeIf { hit?.first == live }?.second
                ?: quoteLabels(clock).copy(locale = live).also { cache = live to it }
        }
    }

    /** Etiquetas traducidas de la cita; si fallan, las de por defecto en la zona del reloj. */
    private fun quoteLabels(clock: Clock): QuoteLabels = kotlin.runCatching {
        // runBlocking is needed because neither this function nor the provider lambda is
        // suspending.
        runBlocking { QuoteLabels.forClock(clock) }
    }.onFailure {
        // This runs on every cache miss, so a failure is logged again after each locale change.
        System.err.println("1B Mail: etiquetas de la cita sin traducir: $it")
    }.getOrDefault(QuoteLabels(zone = clock.zone))

    /**
     * Ajustes forzados por la sesión: `onebmail.theme` (`dark`/`light`) fija el tema
     * y `onebmail.collapsed` (lista separada por comas) las secciones plegadas.
     */
    fun sessionOverrides(s: AppSettings): AppSettings {
        // Any other theme value, or none, leaves the stored theme as it is.
        val themed =
            when (System.getProperty("onebmail.theme")?.lowercase()) {
                "dark" -> s.copy(theme = ThemeMode.DARK)
                "light" -> s.copy(theme = ThemeMode.LIGHT)
                else -> s
            }
        // Items are not trimmed: "inbox, sent" gives "inbox" and " sent". An empty value gives an
        // empty set and clears every collapsed section.
        return System.getProperty("onebmail.collapsed")?.let { csv ->
            val collapsed = csv.split(",").filter { it.isNotBlank() }.toSet()
            themed.copy(collapsedFolders = collapsed)
        } ?: themed
    }
}
