/*
 * Runs discovery for one address and streams progress as events on a producer channel, ending with
 * a single Finished event. After the fast-path check, five lookups are launched as child
 * coroutines. Each lookup reports through finishSource, which updates the shared found, pending
 * and sourceStatus maps under one mutex and then re-runs evaluate. Evaluate completes the decided
 * deferred at most once. The main coroutine waits for decided or the timeout, then cancels the
 * lookups, marks any still running as skipped, and sends the result.
 */
package com.zaldera.mail.core.discovery

import com.zaldera.mail.core.api.DiscoveredConfig
import com.zaldera.mail.core.api.DiscoveryEvent
import com.zaldera.mail.core.api.DiscoverySource
import com.zaldera.mail.core.api.StepStatus
import com.zaldera.mail.core.discovery.AutoDiscovery.Rank

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Body of [AutoDiscovery]'s discovery flow. The built-in provider table is
 * checked first; when it matches, or the domain is empty or has no dot, the
 * remaining sources are reported as skipped and the result is emitted at once.
 * Otherwise MX, domain autoconfig, ISPDB, SRV and guessing run concurrently,
 * each reporting to the UI as its own step. A found config is only accepted
 * once no still-pending source could outrank it; when the total timeout
 * expires, the best config found so far is used.
 */
internal class DiscoverProducer(
    private val email: String,
    private val autoDiscovery: AutoDiscovery,
) {
    /**
     * As an extension on ProducerScope, send, launch and close act on the flow's own channel, and
     * every launched lookup is a child of that scope.
     */
    suspend fun ProducerScope<DiscoveryEvent>.produce() {
        val address = email.trim()
        val domain = address.substringAfterLast('@', "")
            .lowercase()
            .trimEnd('.')

        // Step 1: built-in fast path.
        send(DiscoveryEvent.Step(DiscoverySource.BUILT_IN, StepStatus.RUNNING))
        val fastPath = if (domain.isEmpty()) null else Providers.forDomain(domain)
        // A dotless domain such as "localhost" also takes this path; if no provider matches it,
        // Finished carries null.
        val fastPathEmpty = domain.isEmpty() || !domain.contains('.')
        if (fastPath != null || fastPathEmpty) {
            send(
                DiscoveryEvent.Step(
                    DiscoverySource.BUILT_IN,
                    if (fastPath != null) StepStatus.FOUND else StepStatus.NOT_FOUND,
                ),
            )
            // Treats the first declared entry as the built-in step and marks every other source
            // skipped.
            for (skipped in DiscoverySource.entries.drop(1)) {
                send(DiscoveryEvent.Step(skipped, StepStatus.SKIPPED))
            }
            send(DiscoveryEvent.Finished(fastPath?.let { toConfig(it, address, DiscoverySource.BUILT_IN) }))
            return
        }
        send(DiscoveryEvent.Step(DiscoverySource.BUILT_IN, StepStatus.NOT_FOUND))

        val mutex = Mutex()
        val found = mutableMapOf<Rank, DiscoveredConfig>()
        val pending = mutableMapOf<DiscoverySource, Rank>()
        val sourceStatus = mutableMapOf<DiscoverySource, StepStatus>()
        val decided = CompletableDeferred<DiscoveredConfig?>()
        val jobs = mutableMapOf<DiscoverySource, Job>()

        // Runs only under the mutex. A found config wins only if its rank sorts below every
        // pending rank; when nothing is pending, it must sort below Rank.NONE. If nothing was
        // found and nothing is pending, the decision is null.
        suspend fun evaluate() {
            if (decided.isCompleted) return
            val bestRank = found.keys.minOrNull()
            val bestPendingRank = pending.values.minOrNull() ?: Rank.NONE
            when {
                bestRank != null && bestRank < bestPendingRank -> decided.complete(found[bestRank])
                bestRank == null && pending.isEmpty() -> decided.complete(null)
                else -> Unit
            }
        }

        suspend fun finishSource(
            source: DiscoverySource,
            rank: Rank?,
            cfg: DiscoveredConfig?,
            status: StepStatus,
        ) {
            mutex.withLock {
                // Once decided, late results are dropped without a step event. Their sources stay
                // RUNNING in sourceStatus and are reported SKIPPED at the end.
                if (decided.isCompleted) return
                pending.remove(source)
                if (cfg != null && rank != null) found[rank] = cfg
                sourceStatus[source] = status
                send(DiscoveryEvent.Step(source, status))
                evaluate()
            }
        }

        fun startSource(
            source: DiscoverySource,
            initialRank: Rank,
            block: suspend () -> Pair<Rank, DiscoveredConfig>?,
        ) {
            // startSource does not suspend and runs while the caller holds the mutex. All five
            // sources are therefore pending before any finishSource can take the lock and
            // evaluate.
            pending[source] = initialRank
            sourceStatus[source] = StepStatus.RUNNING
            jobs[source] = launch {
                send(DiscoveryEvent.Step(source, StepStatus.RUNNING))
                // Cancellation propagates; any other exception marks the step as failed.
                val outcome = try {
                    // A block returning null becomes success(null), which is reported NOT_FOUND.
                    // Any other exception is reported FAILED.
                    Result.success(block())
                } catch (e: CancellationException) {
                    // A cancellation from the final cleanup ends the job without reporting a step.
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
                val pair = outcome.getOrNull()
                val rank = pair?.first
                val result = pair?.second
                val status = when {
                    pair != null -> StepStatus.FOUND
                    outcome.isFailure -> StepStatus.FAILED
                    else -> StepStatus.NOT_FOUND
                }
                finishSource(source, rank, result, status)
            }
        }

        // Each branch below delegates to the shared `startSource` / `finishSource`
        // plumbing so every step reports its RUNNING/result the same way.
        mutex.withLock {
            startSource(DiscoverySource.MX, Rank.MX_KNOWN) {
                // Only the first MX host is consulted. A matching key k is then looked up as the
                // domain "k.com".
                val mxHost = autoDiscovery.lookupMx(domain).firstOrNull() ?: return@startSource null
                val key = Providers.builtInKeyForMx(mxHost) ?: return@startSource null
                val provider = Providers.forDomain("$key.com") ?: return@startSource null
                Rank.MX_KNOWN to toConfig(provider, address, DiscoverySource.MX)
            }

            startSource(DiscoverySource.DOMAIN_AUTOCONFIG, Rank.DOMAIN_AUTOCONFIG) {
                autoDiscovery.lookupDomainAutoconfig(address)
                    ?.let { Rank.DOMAIN_AUTOCONFIG to toConfig(it, address, DiscoverySource.DOMAIN_AUTOCONFIG) }
            }

            startSource(DiscoverySource.ISPDB, Rank.ISPDB) {
                autoDiscovery.lookupIspdb(address)?.let { Rank.ISPDB to toConfig(it, address, DiscoverySource.ISPDB) }
            }

            startSource(DiscoverySource.SRV, Rank.SRV) {
                val imap = autoDiscovery.lookupSrvImap(domain) ?: return@startSource null
                val smtp = autoDiscovery.lookupSrvSubmission(domain) ?: return@startSource null
                // SRV supplies only hosts and ports, so the name, auth method and config URL are
                // left empty.
                Rank.SRV to toConfig(
                    OAuthProviderConfigParser.ParsedConfig("", "", "", imap.host, imap.port, smtp.host, smtp.port),
                    address,
                    DiscoverySource.SRV,
                )
            }

            // This block returns a config whenever toConfig returns normally. For example,
            // "example.org" yields imap.example.org:993 and smtp.example.org:587.
            startSource(DiscoverySource.GUESS, Rank.GUESS) {
                Rank.GUESS to toConfig(
                    OAuthProviderConfigParser.ParsedConfig(
                        displayName = "",
                        authMethod = "",
                        oauthConfigUrl = "",
                        imapHost = "imap.$domain",
                        imapPort = 993,
                        smtpHost = "smtp.$domain",
                        smtpPort = 587,
                    ),
                    address,
                    DiscoverySource.GUESS,
                )
            }
        }

        // After a timeout, the best config found so far is taken under the lock. If a finishing
        // source completed decided first, complete returns false and await returns that earlier
        // value. A decided null also lands here and yields null again.
        val result = withTimeoutOrNull(autoDiscovery.totalTimeoutMs) { decided.await() }
            ?: mutex.withLock {
                val best = found.keys.minOrNull()?.let { found[it] }
                decided.complete(best)
                decided.await()
            }

        // Cancel anything still running once a result is decided.
        mutex.withLock {
            // Cancelling lets child coroutines end, so the producer scope does not wait on lookups
            // that can no longer change the result.
            jobs.values.forEach { it.cancel() }
            // Sources still RUNNING include both unfinished lookups and those whose results were
            // dropped after the decision.
            sourceStatus.filterValues { it == StepStatus.RUNNING }.keys.forEach { source ->
                sourceStatus[source] = StepStatus.SKIPPED
                send(DiscoveryEvent.Step(source, StepStatus.SKIPPED))
            }
        }
        // Finished is sent after all step events, so consumers see each step's final status before
        // the result.
        send(DiscoveryEvent.Finished(result))
        // Closing the channel right after Finished ends the stream for the collector.
        close()
        awaitClose()
    }
}
