package com.zaldera.mail.core.discovery

/** DNS lookups that discovery needs; [MiniDnsResolver] is the real one. */
interface DnsResolver {
    /** MX hosts of [domain], best (lowest priority value) first. */
    suspend fun mx(domain: String): List<String>

    /** SRV records for a full service name such as `_imaps._tcp.example.com`. */
    suspend fun srv(name: String): List<SrvRecord>

    /** True when [host] resolves to at least one address. */
    suspend fun resolves(host: String): Boolean
}
