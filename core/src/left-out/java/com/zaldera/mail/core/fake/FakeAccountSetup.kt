/*
 * Simulates account discovery and connection testing in memory, with a pause of delayMs before
 * each result. discover takes the domain from the address, matches it against a few built-in
 * providers, then walks every DiscoverySource in declaration order. For each source it emits
 * RUNNING, waits, and emits FOUND or NOT_FOUND. The flow ends at the first FOUND with a Finished
 * event carrying the full incoming and outgoing config, or with Finished(null) if no source
 * matches. test ignores the server configs and decides the outcome only from the secret.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountSetup
import com.zaldera.mail.core.api.ConnectionTestResult
import com.zaldera.mail.core.api.DiscoveredConfig
import com.zaldera.mail.core.api.DiscoveryEvent
import com.zaldera.mail.core.api.DiscoverySource
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.StepStatus
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * In-memory account setup. Discovery walks built-in provider heuristics,
 * pausing on each step; test succeeds unless the secret is "wrong".
 */
class FakeAccountSetup(private val delayMs: Long = 250) : AccountSetup {

    override fun discover(email: String): Flow<DiscoveryEvent> = flow {
        val domain = email.substringAfter('@', "").lowercase()
        val known = when (domain) {
            "hotmail.com", "outlook.com", "live.com" -> Triple(
                ProviderKind.OUTLOOK_COM,
                "outlook.office365.com" to "smtp-mail.outlook.com",
                listOf(AuthMethod.OAUTH2),
            )
            "gmail.com", "googlemail.com" -> Triple(
                ProviderKind.GMAIL,
                "imap.gmail.com" to "smtp.gmail.com",
                listOf(AuthMethod.APP_PASSWORD),
            )
            "inhouse.example", "ionos.es" -> Triple(
                ProviderKind.IONOS,
                "imap.ionos.es" to "smtp.ionos.es",
                listOf(AuthMethod.PASSWORD),
            )
            else -> null
        }
        // Only BUILT_IN and GUESS can report FOUND, and never both for the same address: BUILT_IN
        // needs a known domain, GUESS needs an unknown, non-empty one. An address without a domain
        // reports NOT_FOUND for every source.
        for (source in DiscoverySource.entries) {
            emit(DiscoveryEvent.Step(source, StepStatus.RUNNING))
            delay(delayMs)
            val found = source == DiscoverySource.BUILT_IN && known != null ||
                source == DiscoverySource.GUESS && known == null && domain.isNotEmpty()
            emit(DiscoveryEvent.Step(source, if (found) StepStatus.FOUND else StepStatus.NOT_FOUND))
            if (found) {
                val (kind, hosts, auths) = known ?: Triple(
                    ProviderKind.GENERIC_IMAP,
                    "mail.$domain" to "mail.$domain",
                    listOf(AuthMethod.PASSWORD),
                )
                // Incoming is always IMAP on 993 over SSL/TLS. Outgoing uses 587 with STARTTLS for
                // OAuth providers and IONOS, and 465 with SSL/TLS otherwise, so Gmail gets
                // smtp.gmail.com:465.
                val oauth = auths.first() == AuthMethod.OAUTH2
                val ionos = kind == ProviderKind.IONOS
                emit(DiscoveryEvent.Finished(DiscoveredConfig(
                    provider = kind,
                    incoming = ServerConfig(
                        ServerProtocol.IMAP, hosts.first, 993,
                        ConnectionSecurity.SSL_TLS, email, auths.first(),
                    ),
                    outgoing = ServerConfig(
                        ServerProtocol.SMTP, hosts.second,
                        if (oauth || ionos) 587 else 465,
                        if (oauth || ionos) ConnectionSecurity.STARTTLS
                        else ConnectionSecurity.SSL_TLS,
                        email, auths.first(),
                    ),
                    authMethods = auths,
                    source = source,
                    credentialsSuffice = true,
                    appPasswordUrl = if (kind == ProviderKind.GMAIL)
                        "https://myaccount.google.com/apppasswords" else null,
                )))
                // Ending the flow here keeps later sources from emitting steps and skips the
                // trailing Finished(null).
                return@flow
            }
        }
        emit(DiscoveryEvent.Finished(null))
    }

    override suspend fun test(
        incoming: ServerConfig,
        outgoing: ServerConfig,
        secret: String?,
    ): ConnectionTestResult {
        delay(delayMs)
        // Only the exact secret "wrong" fails; null or any other value passes, and both sides
        // always share the same result.
        val side = if (secret == "wrong")
            ConnectionTestResult.SideResult.Failed(
                MailError.Authentication(null, "AUTHENTICATE failed"))
        else ConnectionTestResult.SideResult.Ok
        return ConnectionTestResult(side, side)
    }
}
