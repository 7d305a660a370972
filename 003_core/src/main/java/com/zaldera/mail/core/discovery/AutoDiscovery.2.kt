package com.zaldera.mail.core.discovery

import com.zaldera.mail.core.api.DiscoveredConfig
import com.zaldera.mail.core.api.DiscoveryEvent
import com.zaldera.mail.core.api.DiscoverySource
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
 * The discovery chain: runs the lookup tiers for an address in parallel and
 * settles on the best-ranked config found. A config is chosen as soon as no
 * unfinished tier can still outrank it; earlier entries of [Rank] rank higher.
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
        val domain = address.substring(at + 1)

        val lock = Mutex()
        // Best rank each unfinished tier could still deliver.
        val pending = mutableMapOf(
            DiscoverySource.MX to Rank.MX_KNOWN,
            DiscoverySource.SRV to Rank.SRV,
        )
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
            val result = try {
                work()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // The pending entry is removed even when the tier failed, so a failed tier never holds
            // back the decision.
            lock.withLock {
                pending.remove(source)
                result?.let { (rank, config) -> found[rank] = config }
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
            launch {
                tier(DiscoverySource.SRV) { srv(domain, address)?.let { Rank.SRV to it } }
            },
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
        // If nothing was found, the flow completes without emitting any event.
        chosen?.let { send(DiscoveryEvent.Completed(it)) }
    }

    private suspend fun srv(domain: String, email: String): DiscoveredConfig? {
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
