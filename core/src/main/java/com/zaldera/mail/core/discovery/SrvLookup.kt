/*
 * Wraps the SRV record lookup as a tier result ranked SRV, above MX-derived ISPDB and guesses.
 */
package com.zaldera.mail.core.discovery

import com.zaldera.mail.core.api.DiscoveredConfig

internal suspend fun AutoDiscovery.lookupSrv(
    domain: String,
    address: String,
): Pair<AutoDiscovery.Rank, DiscoveredConfig>? {
    val hit = srv(domain, address) ?: return null
    return AutoDiscovery.Rank.SRV to hit
}
