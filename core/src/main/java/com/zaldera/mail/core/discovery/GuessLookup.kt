/*
 * Builds the lowest-ranked real candidate from host guesses for the domain, after a delay that
 * gives the higher-ranked tiers time to finish first. The result is always untrusted generic IMAP
 * with password auth and the full address as username.
 */
package com.zaldera.mail.core.discovery

import com.zaldera.mail.core.api.DiscoveredConfig
import com.zaldera.mail.core.api.DiscoverySource
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol

import kotlinx.coroutines.delay

/**
 * Guessed IMAP/SMTP candidate of [AutoDiscovery.discover], probed after waiting
 * [AutoDiscovery.guessDelayMs].
 */
internal suspend fun AutoDiscovery.lookupGuess(
    domain: String,
    address: String,
): Pair<AutoDiscovery.Rank, DiscoveredConfig>? {
    // A zero or negative delay skips waiting; otherwise a decision made by the other tiers within
    // this time cancels the tier before any guess is made.
    if (guessDelayMs > 0L) delay(guessDelayMs)
    // A null guess ends the tier as not found; otherwise the pair supplies the IMAP and SMTP host,
    // port and security.
    val (imap, smtp) = guesser.guess(domain) ?: return null
    return AutoDiscovery.Rank.GUESS to
        DiscoveredConfig(
            provider = ProviderKind.GENERIC_IMAP,
            incoming =
                ServerConfig(
                    protocol = ServerProtocol.IMAP,
                    host = imap.host,
                    port = imap.port,
                    security = imap.security,
                    username = address,
                    auth = AuthMethod.PASSWORD,
                ),
            outgoing =
                ServerConfig(
                    protocol = ServerProtocol.SMTP,
                    host = smtp.host,
                    port = smtp.port,
                    security = smtp.security,
                    username = address,
                    auth = AuthMethod.PASSWORD,
                ),
            authMethods = listOf(AuthMethod.PASSWORD),
            source = DiscoverySource.GUESS,
            trusted = false,
        )
}
