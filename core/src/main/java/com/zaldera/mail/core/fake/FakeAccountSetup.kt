/*
 * Implements AccountSetup without any network. discover turns an email domain into a flow of step
 * events that ends in exactly one Finished event: a Providers bridge entry wins first, then a
 * fixed domain table, and otherwise a generic mail.<domain> guess. A pause of delayMs follows each
 * RUNNING step. test and trustCertificate share the bridgeTrusted flag, so a certificate failure
 * reported by test clears once trustCertificate is called with the reported fingerprint and test
 * runs again.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountSetup
import com.zaldera.mail.core.api.ConnectionTestResult
import com.zaldera.mail.core.api.DiscoveredConfig
import com.zaldera.mail.core.api.DiscoveryEvent
import com.zaldera.mail.core.api.DiscoverySource
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.StepStatus
import com.zaldera.mail.core.discovery.Providers
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Caso [AccountSetup] sin red, para maquetar el onboarding. Simula las fuentes de descubrimiento
 * con un retardo entre pasos, reconoce proveedores conocidos por dominio (Proton Bridge vía [Providers],
 * Outlook, Gmail con contraseña de aplicación, IONOS), y simula la prueba de conexión. No persiste nada.
 */
class FakeAccountSetup(
    private val delayMs: Long = 250,
) : AccountSetup {

    /**
     * The domain is everything after the first '@', lowercased; an address with no '@' gives an
     * empty domain.
     */
    override fun discover(email: String): Flow<DiscoveryEvent> = flow {
        val domain = email.substringAfter('@', "").lowercase()
        val known = Providers.forDomain(domain)
        // match holds the provider kind, the IMAP and SMTP hosts, and the auth methods from the
        // domain table. Null means there is no table entry, which leads to the generic guess in
        // the loop.
        val match: Triple<ProviderKind, Pair<String, String>, List<AuthMethod>>? = when {
            // A Providers entry of kind PROTON_BRIDGE uses its own hosts, ports and security
            // as-is, with PASSWORD on both sides. Providers entries of any other kind are ignored
            // and fall through to the domain checks.
            known != null && known.kind == ProviderKind.PROTON_BRIDGE -> {
                // El Bridge se resuelve solo con la fuente BUILT_IN y termina directamente.
                emit(DiscoveryEvent.Step(DiscoverySource.BUILT_IN, StepStatus.RUNNING)); delay(delayMs)
                emit(DiscoveryEvent.Step(DiscoverySource.BUILT_IN, StepStatus.FOUND))
                emit(
                    DiscoveryEvent.Finished(
                        DiscoveredConfig(
                            provider = known.kind,
                            incoming = ServerConfig(ServerProtocol.IMAP, known.imap.host, known.imap.port, known.imap.security, email, AuthMethod.PASSWORD),
                            outgoing = ServerConfig(ServerProtocol.SMTP, known.smtp.host, known.smtp.port, known.smtp.security, email, AuthMethod.PASSWORD),
                            authMethods = known.auth,
                            source = DiscoverySource.BUILT_IN,
                            trusted = true,
                            providerDisplayName = known.displayName,
                        ),
                    ),
                )
                return@flow
            }
            domain == "outlook.com" || domain == "hotmail.com" || domain == "live.com" ->
                Triple(ProviderKind.OUTLOOK_COM, "outlook.office365.com" to "smtp-mail.outlook.com", listOf(AuthMethod.OAUTH2))
            domain == "gmail.com" || domain == "googlemail.com" ->
                Triple(ProviderKind.GMAIL, "imap.gmail.com" to "smtp.gmail.com", listOf(AuthMethod.APP_PASSWORD))
            domain == "ionos.es" || domain == "1bytesystems.com" ->
                Triple(ProviderKind.IONOS, "imap.ionos.es" to "smtp.ionos.es", listOf(AuthMethod.PASSWORD))
            else -> null
        }
        // Each source emits RUNNING, waits delayMs, then emits FOUND or NOT_FOUND in declaration
        // order. The first FOUND ends the flow, so later sources are never reported.
        for (source in DiscoverySource.entries) {
            emit(DiscoveryEvent.Step(source, StepStatus.RUNNING))
            delay(delayMs)
            // && binds tighter than ||, so a table match is found only at BUILT_IN. Without a
            // match, only GUESS succeeds, and only when the domain is non-empty.
            val found = match != null && source == DiscoverySource.BUILT_IN ||
                (match == null && source == DiscoverySource.GUESS && domain.isNotEmpty())
            emit(DiscoveryEvent.Step(source, if (found) StepStatus.FOUND else StepStatus.NOT_FOUND))
            if (found) {
                val (kind, hosts, auth) = match ?: Triple(
                    ProviderKind.GENERIC_IMAP,
                    "mail.$domain" to "mail.$domain",
                    listOf(AuthMethod.PASSWORD),
                )
                // IMAP is always 993 with SSL_TLS. SMTP depends on the provider: OUTLOOK_COM
                // (OAUTH2) and IONOS get 587 with STARTTLS, while GMAIL and the generic guess get
                // 465 with SSL_TLS. The first auth method sets the auth on both sides.
                val needsOAuth = auth.first() == AuthMethod.OAUTH2
                val insecureGmailCreds = kind == ProviderKind.GMAIL
                emit(
                    DiscoveryEvent.Finished(
                        DiscoveredConfig(
                            provider = kind,
                            incoming = ServerConfig(ServerProtocol.IMAP, hosts.first, 993, ConnectionSecurity.SSL_TLS, email, auth.first()),
                            outgoing = ServerConfig(
                                ServerProtocol.SMTP, hosts.second,
                                if (needsOAuth || kind == ProviderKind.IONOS) 587 else 465,
                                if (needsOAuth || kind == ProviderKind.IONOS) ConnectionSecurity.STARTTLS else ConnectionSecurity.SSL_TLS,
                                email, auth.first(),
                            ),
                            authMethods = auth,
                            source = source,
                            trusted = true,
                            appPasswordHelpUrl = if (insecureGmailCreds) "https://myaccount.google.com/apppasswords" else null,
                        ),
                    ),
                )
                return@flow
            }
        }
        // Reached only when no source matched, which happens when match is null and the domain is
        // empty; the result is null.
        emit(DiscoveryEvent.Finished(null))
    }

    override suspend fun test(
        incoming: ServerConfig,
        outgoing: ServerConfig,
        secret: String?,
    ): ConnectionTestResult {
        // The pause comes before any branch, so every outcome shows the same latency.
        delay(delayMs)
        // Bridge local con escenarios de error reproducibles:
        //   -Donebmail.fakeBridge=off  → el Bridge "no acepta conexiones"
        //   -Donebmail.fakeBridge=cert → al confiar el certificado pasa; sin confiar, falla por cert
        if (incoming.host == "127.0.0.1" && incoming.port == 1143) {
            when (System.getProperty("onebmail.fakeBridge")) {
                "off" -> {
                    val down = MailError.Network(null, "127.0.0.1:1143 no acepta conexiones")
                    return ConnectionTestResult(
                        ConnectionTestResult.SideResult.Failed(down),
                        ConnectionTestResult.SideResult.Failed(MailError.Network(null, "127.0.0.1:1025 no acepta conexiones")),
                    )
                }
                "cert" -> if (!bridgeTrusted) {
                    // While the flag is false, IMAP fails with a certificate error carrying
                    // BRIDGE_FP, which is the exact fingerprint trustCertificate accepts. Once
                    // trusted, this branch is skipped and the secret decides the result.
                    return ConnectionTestResult(
                        ConnectionTestResult.SideResult.Failed(
                            MailError.Certificate(null, host = "127.0.0.1", port = 1143, sha256Fingerprint = BRIDGE_FP, subject = "CN=127.0.0.1, OU=Bridge, O=Proton AG"),
                        ),
                        ConnectionTestResult.SideResult.Ok, // el SMTP pasa
                    )
                }
            }
        }
        // A null secret also passes, since only the literal "wrong" fails.
        val ok = secret != "wrong" // el secreto "wrong" simula un error de autenticación; cualquier otro pasa
        val imap = if (ok) ConnectionTestResult.SideResult.Ok
            else ConnectionTestResult.SideResult.Failed(MailError.Authentication(null, "AUTHENTICATE failed"))
        // The same result object fills both sides, so an auth failure is reported for IMAP and
        // SMTP alike.
        return ConnectionTestResult(incoming = imap, outgoing = imap)
    }

    /**
     * Written by trustCertificate and read by test, possibly from different coroutine threads. It
     * is never reset, so trust lasts for the lifetime of the instance.
     */
    @Volatile private var bridgeTrusted = false
    /**
     * Any mismatch in host, port or fingerprint returns false and leaves an earlier trust in
     * place.
     */
    override suspend fun trustCertificate(host: String, port: Int, sha256Fingerprint: String): Boolean {
        // "Confía" solo en el certificado anclado del Bridge local; nunca en otro.
        if (host == "127.0.0.1" && port == 1143 && sha256Fingerprint == BRIDGE_FP) {
            bridgeTrusted = true
            return true
        }
        return false
    }

    private companion object {
        /**
         * Must stay identical to the fingerprint test reports, or trustCertificate can never
         * succeed.
         */
        const val BRIDGE_FP = "3F:A2:91:0C:5B:E4:77:D0:12:8A:6E:C3:F5:09:B1:4D:2E:88:7A:61:CC:05:93:DE:4B:70:1F:A9:36:E2:58:C7"
    }
}
