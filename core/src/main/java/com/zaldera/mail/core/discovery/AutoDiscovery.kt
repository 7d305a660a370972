package com.zaldera.mail.core.discovery

import com.zaldera.mail.core.api.DiscoveredConfig
import com.zaldera.mail.core.api.DiscoveryEvent
import com.zaldera.mail.core.api.DiscoverySource
import com.zaldera.mail.core.api.StepStatus
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl

/**
 * Builds a verified [DiscoveredConfig] for a known provider. The username is the local part of
 * [email] when the provider wants that, otherwise the whole address; the first listed auth method
 * is used for both servers.
 */
fun Providers.Provider.toConfig(
    email: String,
    source: DiscoverySource,
): DiscoveredConfig {
    val username = if (localPartUsername) email.substringBefore('@') else email
    // first() throws when auth is empty, so every provider must list at least one method.
    val primary = auth.first()
    return DiscoveredConfig(
        provider = kind,
        incoming =
            ServerConfig(
                protocol = ServerProtocol.IMAP,
                host = imap.host,
                port = imap.port,
                security = imap.security,
                username = username,
                auth = primary,
            ),
        outgoing =
            ServerConfig(
                protocol = ServerProtocol.SMTP,
                host = smtp.host,
                port = smtp.port,
                security = smtp.security,
                username = username,
                auth = primary,
            ),
        authMethods = auth,
        source = source,
        trusted = true,
        appPasswordHelpUrl = appPasswordHelpUrl,
        providerDisplayName = displayName,
    )
}

/**
 * The discovery chain: the built-in provider table first, then the lookup tiers for an address in
 * parallel, settling on the best-ranked config found. A config is chosen as soon as no
 * unfinished tier can still outrank it; earlier entries of [Rank] rank higher. Each source reports
 * its own [DiscoveryEvent.Step]; one [DiscoveryEvent.Finished] ends the flow.
 */
class AutoDiscovery(
    internal val dns: DnsResolver = MiniDnsResolver,
    internal val autoconfig: AutoconfigSources = AutoconfigSources(),
    internal val guesser: Guesser = Guesser(),
    /** Hard ceiling: the best candidate so far is committed at this mark. */
    internal val totalTimeoutMs: Long = 6_000,
    /** Delay before guessed settings are tried. */
    internal val guessDelayMs: Long = 1_500,
) {
    internal enum class Rank {
        MX_KNOWN, DOMAIN_AUTOCONFIG, ISPDB, SRV, MX_ISPDB, GUESS, NONE;
    }

    /** Cold: each collector runs its own discovery. */
    fun discover(email: String): Flow<DiscoveryEvent> = channelFlow {
        val address = email.trim()
        val at = address.indexOf('@')
        // Needs at least one character on each side of the first '@'. For example, "a@b" passes,
        // while "@b" and "a@" fail.
        require(at > 0 && at < address.lastIndex) { address }
        val domain = address.substring(at + 1).lowercase()

        // Built-in table: a known domain needs no lookups.
        send(DiscoveryEvent.Step(DiscoverySource.BUILT_IN, StepStatus.RUNNING))
        Providers.forDomain(domain)?.let { known ->
            send(DiscoveryEvent.Step(DiscoverySource.BUILT_IN, StepStatus.FOUND))
            DiscoverySource.entries.drop(1).forEach { send(DiscoveryEvent.Step(it, StepStatus.SKIPPED)) }
            send(DiscoveryEvent.Finished(known.toConfig(address, DiscoverySource.BUILT_IN)))
            return@channelFlow
        }
        send(DiscoveryEvent.Step(DiscoverySource.BUILT_IN, StepStatus.NOT_FOUND))

        val lock = Mutex()
        // Best rank each unfinished tier could still deliver.
        val pending = mutableMapOf(
            DiscoverySource.MX to Rank.MX_KNOWN,
            DiscoverySource.DOMAIN_AUTOCONFIG to Rank.DOMAIN_AUTOCONFIG,
            DiscoverySource.ISPDB to Rank.ISPDB,
            DiscoverySource.SRV to Rank.SRV,
            DiscoverySource.GUESS to Rank.GUESS,
        )
        // Once the decision is out, late tiers report nothing more.
        var closed = false
        val found = mutableMapOf<Rank, DiscoveredConfig>()
        // Only the first complete() takes effect, so a later evaluate() cannot replace a committed
        // config.
        val decided = CompletableDeferred<DiscoveredConfig>()

        // Settles on the best config found once no unfinished tier can outrank it.
        suspend fun evaluate() {
            val best = found.keys.minOrNull() ?: return
            // When no tier is pending, all() is true, so whichever tier finishes last commits the
            // best result found. Ranks compare by declaration order, so "<" means strictly higher
            // priority.
            if (pending.values.all { best < it }) decided.complete(found.getValue(best))
        }

        suspend fun tier(source: DiscoverySource, work: suspend () -> Pair<Rank, DiscoveredConfig>?) {
            send(DiscoveryEvent.Step(source, StepStatus.RUNNING))
            var failed = false
            val result = try {
                work()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed = true
                null
            }
            // The pending entry is removed even when the tier failed, so a failed tier never holds
            // back the decision.
            lock.withLock {
                if (closed) return
                pending.remove(source)
                result?.let { (rank, config) -> found[rank] = config }
                val status = when {
                    result != null -> StepStatus.FOUND
                    failed -> StepStatus.FAILED
                    else -> StepStatus.NOT_FOUND
                }
                send(DiscoveryEvent.Step(source, status))
                evaluate()
            }
        }

        val tiers = listOf(
            launch {
                tier(DiscoverySource.MX) {
                    val mx = dns.mx(domain)
                    val first = mx.firstOrNull()
                    val known = first?.let(Providers::forMx)?.let {
                        // IONOS without its own entry: keep it only if its IMAP
                        // host resolves, else take the default IONOS provider.
                        if (it.kind != ProviderKind.IONOS || Providers.byId(it.id) != null) it
                        else if (dns.resolves(it.imap.host)) it else Providers.ionosFallback
                    }
                    known?.let { return@tier Rank.MX_KNOWN to it.toConfig(address, DiscoverySource.MX) }
                    // No known provider: lower this tier's claim, then look up the
                    // ISPDB entry for the domain of the MX host.
                    lock.withLock {
                        // Lowering the claim from MX_KNOWN to MX_ISPDB lets an SRV result already
                        // found, which outranks MX_ISPDB, be committed while the ISPDB lookup is
                        // still running.
                        pending[DiscoverySource.MX] = Rank.MX_ISPDB
                        evaluate()
                    }
                    if (first == null) return@tier null
                    val base = baseDomain(first)
                    // For example, an MX host "mx1.example.net" gives the base "example.net".
                    if (base == domain) return@tier null
                    autoconfig.ispdbFor(base, address)?.let { Rank.MX_ISPDB to it }
                }
            },
            launch { tier(DiscoverySource.DOMAIN_AUTOCONFIG) { lookupAutoconfig(address) } },
            launch { tier(DiscoverySource.ISPDB) { lookupIspdb(address) } },
            launch { tier(DiscoverySource.SRV) { lookupSrv(domain, address) } },
            launch { tier(DiscoverySource.GUESS) { lookupGuess(domain, address) } },
        )
        val settled = launch { tiers.joinAll() }

        // On timeout this yields null, and the best config found so far is read under the lock.
        val chosen = withTimeoutOrNull(totalTimeoutMs) {
            select<DiscoveredConfig?> {
                decided.onAwait { it }
                // Every tier finished without committing means nothing was found. If both clauses
                // are ready at once, the fallback below still returns the best config found.
                settled.onJoin { null }
            }
        } ?: lock.withLock { found.keys.minOrNull()?.let(found::getValue) }

        // channelFlow waits for its child coroutines before it completes, so tiers still running
        // past the decision or the timeout must be cancelled.
        tiers.forEach { it.cancel() }
        settled.cancel()
        // Tiers still running are reported as skipped; a null config means nothing was found.
        lock.withLock {
            closed = true
            pending.keys.forEach { send(DiscoveryEvent.Step(it, StepStatus.SKIPPED)) }
        }
        send(DiscoveryEvent.Finished(chosen))
    }

    internal suspend fun srv(domain: String, email: String): DiscoveredConfig? {
        // Both IMAP and SMTP records are needed. If either is missing, the SRV tier finds nothing.
        val imap = srvOne(domain, arrayOf("_imaps._tcp" to ConnectionSecurity.SSL_TLS, "_imap._tcp" to ConnectionSecurity.STARTTLS)) ?: return null
        val smtp = srvOne(domain, arrayOf("_submissions._tcp" to ConnectionSecurity.SSL_TLS, "_submission._tcp" to ConnectionSecurity.STARTTLS)) ?: return null
        // If the IMAP target is a host we know, take its auth methods, kind and
        // help details; otherwise assume password auth on a generic IMAP server.
        val known = Providers.forServerHost(imap.first.target)
        val auth = known?.auth ?: listOf(AuthMethod.PASSWORD)
        val kind = known?.kind ?: ProviderKind.GENERIC_IMAP
        return DiscoveredConfig(
            kind,
            ServerConfig(ServerProtocol.IMAP, imap.first.target, imap.first.port, imap.second, email, auth.first()),
            ServerConfig(ServerProtocol.SMTP, smtp.first.target, smtp.first.port, smtp.second, email, auth.first()),
            auth, DiscoverySource.SRV, false, known?.appPasswordHelpUrl, known?.displayName,
        )
    }

    private suspend fun srvOne(domain: String, names: Array<Pair<String, ConnectionSecurity>>): Pair<SrvRecord, ConnectionSecurity>? {
        for ((name, sec) in names) {
            // Lookup failures count as no records, and names are tried in the order given.
            val r = runCatching { dns.srv("$name.$domain") }.getOrDefault(emptyList()).firstOrNull() ?: continue
            // The implicit-TLS ports override the security implied by the record name.
            val security = if (r.port == 993 || r.port == 465) ConnectionSecurity.SSL_TLS else sec
            return r to security
        }
        return null
    }

    companion object {
        /**
         * The registrable domain of [host] per the public suffix list, or [host]
         * itself when none can be determined.
         */
        fun baseDomain(host: String): String =
            runCatching { HttpUrl.Builder().scheme("https").host(host).build().topPrivateDomain() }.getOrNull() ?: host
    }
}
