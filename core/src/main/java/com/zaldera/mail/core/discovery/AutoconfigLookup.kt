/*
 * Wraps the domain autoconfig lookup as a tier result; a hit ranks DOMAIN_AUTOCONFIG, below only a
 * known MX provider.
 */
package com.zaldera.mail.core.discovery

import com.zaldera.mail.core.api.DiscoveredConfig

/** Domain autoconfig candidate of [AutoDiscovery.discover]. */
internal suspend fun AutoDiscovery.lookupAutoconfig(
    address: String,
): Pair<AutoDiscovery.Rank, DiscoveredConfig>? {
    val hit = autoconfig.domain(address) ?: return null
    return AutoDiscovery.Rank.DOMAIN_AUTOCONFIG to hit
}
