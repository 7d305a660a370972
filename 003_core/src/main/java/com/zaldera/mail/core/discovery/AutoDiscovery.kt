package com.zaldera.mail.core.discovery

import com.zaldera.mail.core.api.DiscoveredConfig
import com.zaldera.mail.core.api.DiscoverySource
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol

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
        imap =
            ServerConfig(
                protocol = ServerProtocol.IMAP,
                host = imap.host,
                port = imap.port,
                security = imap.security,
                username = username,
                authMethod = primary,
            ),
        smtp =
            ServerConfig(
                protocol = ServerProtocol.SMTP,
                host = smtp.host,
                port = smtp.port,
                security = smtp.security,
                username = username,
                authMethod = primary,
            ),
        supportedAuth = auth,
        source = source,
        verified = true,
        appPasswordHelpUrl = appPasswordHelpUrl,
        displayName = displayName,
    )
}
