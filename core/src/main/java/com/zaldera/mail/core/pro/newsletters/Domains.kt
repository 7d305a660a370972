package com.zaldera.mail.core.pro.newsletters

/** Organizational-domain helpers for DKIM `d=` identity alignment. */
internal object Domains {
    private val SECOND_LEVEL = setOf("co", "com", "org", "net", "ac", "gov", "edu", "ltd", "plc", "me", "ne", "or", "go", "gob", "nic")

    /** Registrable/organizational domain from a host. Naive (no full PSL), handles common ccSLDs. */
    fun organizational(host: String): String {
        val labels = host.lowercase().trim('.').split('.').filter { it.isNotEmpty() }
        // Two labels or fewer are returned unchanged.
        if (labels.size <= 2) return labels.joinToString(".")
        val tld = labels.last()
        // mail.example.co.uk keeps 3 labels (example.co.uk); mail.example.com keeps 2. Only
        // two-letter TLDs get 3.
        val keep = if (tld.length == 2 && labels[labels.size - 2] in SECOND_LEVEL) 3 else 2
        return labels.takeLast(keep).joinToString(".")
    }

    /** True when two hosts/domains share the same organizational domain. */
    fun aligned(a: String, b: String): Boolean = organizational(a) == organizational(b)
}
