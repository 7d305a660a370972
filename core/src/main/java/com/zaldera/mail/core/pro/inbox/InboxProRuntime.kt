package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.CorrespondentLookup
import com.zaldera.mail.core.api.InboxProServices
import com.zaldera.mail.core.api.InboxProStore
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.Settings
import com.zaldera.mail.core.classify.RuleInboxClassifier
import com.zaldera.mail.core.classify.ScreeningConfig
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.sync.ImapGateway
import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

/**
 * Wires Inbox Pro's runtime pieces together: the [RuleInboxClassifier] and
 * the four services. [refreshScreening] re-reads entitlement and settings
 * whenever they change so the classifier picks up screening toggle
 * transitions.
 *
 * The [senders] / [screener] / [piles] / [followUps] exposed here are the
 * concrete instances; pass [services] anywhere a [InboxProServices] bundle is
 * expected.
 */
class InboxProRuntime(
    /** Rule classifier shared by the services. */
    val classifier: RuleInboxClassifier,
    private val accounts: AccountRepository,
    threads: MailStore,
    private val writer: MailStoreWriter,
    endpoints: CorrespondentLookup,
    messages: InboxProStore,
    sync: ImapGateway?,
    private val settings: Settings,
    queue: OperationQueue?,
    homeAccountId: () -> AccountId?,
    actorDeviceId: String,
    private val clock: Clock = Clock.systemUTC(),
    /** Returns true if this ProFeature is currently entitled. */
    isPro: (ProFeature) -> Boolean,
) {
    private val store = threads
    private val lookup = endpoints
    private val proStore = messages
    private val gateway = sync
    private val operations = queue
    private val proActive = isPro

    /**
     * Property initializers run in declaration order, so senders must come before screener, which
     * takes it as a constructor argument.
     */
    val senders: ImapSenderBookService = ImapSenderBookService(
        classifier,
        accounts = accounts,
        writer = writer,
        lookup = lookup,
        gateway = gateway,
        home = homeAccountId,
        clock = clock,
    )

    val screener: ImapScreenerService = ImapScreenerService(
        senders = senders,
        book = classifier.book,
        accounts = accounts,
        store = store,
        writer = writer,
        proStore = proStore,
        operations = operations,
        gateway = gateway,
        settings = settings,
        clock = clock,
    )

    val piles: ImapPileService = ImapPileService(
        accounts = accounts,
        store = store,
        proStore = proStore,
        operations = operations,
        gateway = gateway,
        settings = settings,
        clock = clock,
        active = { proActive(ProFeature.PILES) },
    )

    val followUps: ImapFollowUpService = ImapFollowUpService(
        accounts = accounts,
        store = store,
        proStore = proStore,
        operations = operations,
        gateway = gateway,
        settings = settings,
        clock = clock,
        active = { proActive(ProFeature.FOLLOW_UP) },
    )

    /**
     * This bundle must stay below the four services it references, or it would capture them before
     * they are initialized.
     */
    val services = InboxProServices(
        senders = senders,
        screener = screener,
        piles = piles,
        followUps = followUps,
    )

    private val jobs = mutableListOf<Job>()

    init {
        // This runs after the services above are constructed and before start, so the device is
        // set before any classification work.
        classifier.setDevice(actorDeviceId)
    }

    fun start(scope: CoroutineScope) {
        senders.start(scope)
        screener.start(scope)
        piles.start(scope)
        followUps.start(scope)

        // One-shot tray backfill after a short delay; failures are ignored.
        jobs += scope.launch {
            delay(TRAY_BACKFILL_DELAY_MS)
            // Any exception from the backfill is discarded rather than rethrown into scope.
            runCatching { TrayBackfill.run(proStore, writer, lookup, classifier.book) }
        }

        // Re-evaluate screening when settings or the account list change.
        // The account list matters because the config carries the user's own
        // addresses.
        jobs += scope.launch {
            // combine emits only once both flows have a value; the pair is discarded because
            // refreshScreening rereads the current values itself.
            combine(settings.values, accounts.accounts) { s, a -> s to a }
                .collect { refreshScreening() }
        }

        // Periodic re-evaluation so entitlement changes take effect even when
        // neither settings nor accounts change.
        jobs += scope.launch {
            // This isActive is the coroutine's, not the isActive lambdas passed to the services;
            // the loop ends when stop cancels this job.
            while (isActive) {
                // An entitlement change is picked up within about 30 seconds.
                delay(30_000)
                refreshScreening()
            }
        }
    }

    fun stop() {
        senders.stop()
        screener.stop()
        piles.stop()
        followUps.stop()
        // Only the jobs launched here are cancelled; scope itself stays alive.
        jobs.forEach { it.cancel() }
        jobs.clear()
    }

    /**
     * Recompute and push the active [ScreeningConfig] to the classifier.
     * Called on settings changes, account changes, and the 30s periodic
     * tick. Pushes `null` when screening is off or not entitled.
     */
    fun refreshScreening() {
        val s = settings.values.value.inboxPro
        // Screening needs both the user toggle and the SCREENER entitlement; either one off pushes
        // null to the classifier.
        val active = s.screener && proActive(ProFeature.SCREENER)
        val config = if (active) {
            // Domains are normalized, so " @Example.COM " becomes "example.com". Blank entries are
            // dropped and duplicates are collapsed.
            ScreeningConfig(
                since = s.screenerSince,
                letInWritten = s.letInWritten,
                letInDomains = s.letInDomains
                    .map { it.trim().removePrefix("@").lowercase() }
                    .filter { it.isNotEmpty() }
                    .toSet(),
                letInCodes = s.letInCodes,
                ownAddresses = accounts.accounts.value
                    .flatMap { a -> a.identities.map { it.email } + a.email }
                    .map { it.lowercase() }
                    .toSet(),
            )
        } else {
            null
        }
        classifier.setScreening(config)
    }

    private companion object {
        const val TRAY_BACKFILL_DELAY_MS = 10_000L
    }
}
