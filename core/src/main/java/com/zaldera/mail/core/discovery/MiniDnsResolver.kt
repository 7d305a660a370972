/*
 * Answers DNS lookups for mail discovery by running blocking MiniDNS and InetAddress calls on the
 * IO dispatcher inside runInterruptible, so that cancelling the coroutine interrupts the waiting
 * thread. MX and SRV targets are normalized to lowercase without the trailing dot.
 */
package com.zaldera.mail.core.discovery

import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.minidns.hla.ResolverApi
import org.minidns.record.MX
import org.minidns.record.SRV

/**
 * Resolver DNS pre MX/SRV záznamy pomocou čisto-Java knižnice MiniDNS;
 * dostupnosť hostiteľa sa overuje cez [InetAddress].
 *
 * Všetky volania sú blokujúce → vždy v [Dispatchers.IO].
 */
object MiniDnsResolver : DnsResolver {

    /**
     * Returns MX hosts in ascending priority order. Targets that are empty after trimming the dot
     * are dropped.
     */
    override suspend fun mx(domain: String): List<String> = runInterruptible(Dispatchers.IO) {
        ResolverApi.INSTANCE.resolve(domain, MX::class.java)
            .answersOrEmptySet
            .sortedBy { it.priority }
            .map { it.target.toString().trimEnd('.').lowercase() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Orders by lower priority first, then by higher weight, so (priority 10, weight 5) precedes
     * (10, 1), which precedes (20, 99).
     */
    override suspend fun srv(name: String): List<SrvRecord> = runInterruptible(Dispatchers.IO) {
        ResolverApi.INSTANCE.resolve(name, SRV::class.java)
            .answersOrEmptySet
            .filter { it.isServiceAvailable } // vynechá záznamy, podľa ktorých služba nie je dostupná
            .sortedWith(compareBy<SRV>({ it.priority }).thenByDescending { it.weight })
            .map { srv ->
                SrvRecord(
                    target = srv.target.toString().trimEnd('.').lowercase(),
                    port = srv.port,
                    priority = srv.priority,
                    weight = srv.weight,
                )
            }
    }

    override suspend fun resolves(host: String): Boolean = runInterruptible(Dispatchers.IO) {
        // Any lookup failure, such as an unknown host, yields false instead of throwing.
        runCatching { InetAddress.getAllByName(host).isNotEmpty() }.getOrDefault(false)
    }
}
