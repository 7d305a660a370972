/*
 * Wraps the ISPDB lookup for the address as a tier result ranked ISPDB, below domain autoconfig.
 */
package com.zaldera.mail.core.discovery

import com.zaldera.mail.core.api.DiscoveredConfig

internal suspend fun AutoDiscovery.lookupIspdb(
    address: String,
): Pair<AutoDiscovery.Rank, DiscoveredConfig>? {
    val hit = autoconfig.ispdb(address) ?: return null
    return AutoDiscovery.Rank.ISPDB to hit
}
