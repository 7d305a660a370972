package com.zaldera.mail.core.discovery

import com.zaldera.mail.core.model.ConnectionSecurity
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Last-resort discovery: probe the common host patterns for `domain` directly.
 *
 * Heuristic:
 *  1. IMAP candidates: IMAPS (993) and IMAP/STARTTLS (143) on
 *       imap.<domain>, mail.<domain>, <domain>
 *  2. SMTP candidates: SMTPS (465) and SMTP/STARTTLS (587) on
 *       smtp.<domain>, mail.<domain>, <domain>
 *  3. All candidates are probed in parallel: open a socket (TLS handshake for
 *     SSL_TLS) and check the first line of the server greeting.
 *
 * We don't authenticate here. This step is just "is anyone listening?".
 */
open class Guesser(
    private val connectTimeoutMs: Int = 2500,
    private val readTimeoutMs: Int = 2500,
) {

    data class Endpoint(val host: String, val port: Int, val security: ConnectionSecurity)

    /** Returns the first greeting IMAP and SMTP endpoints, or null unless both are found. */
    suspend fun guess(domain: String): Pair<Endpoint, Endpoint>? = coroutineScope {
        val d = domain.lowercase()
        val imapCandidates = listOf("imap.$d", "mail.$d", d).flatMap {
            listOf(
                Endpoint(it, 993, ConnectionSecurity.SSL_TLS),
                Endpoint(it, 143, ConnectionSecurity.STARTTLS),
            )
        }
        val smtpCandidates = listOf("smtp.$d", "mail.$d", d).flatMap {
            listOf(
                Endpoint(it, 465, ConnectionSecurity.SSL_TLS),
                Endpoint(it, 587, ConnectionSecurity.STARTTLS),
            )
        }

        val imap = imapCandidates.map { candidate ->
            async { if (greets(candidate, imap = true)) candidate else null }
        }
        val smtp = smtpCandidates.map { candidate ->
            async { if (greets(candidate, imap = false)) candidate else null }
        }

        /**
         * awaitAll waits for every probe, so the pick follows list order, not answer speed:
         * imap.<domain> on 993 wins over any later hit.
         */
        val imapHit = imap.awaitAll().firstOrNull { it != null }
        val smtpHit = smtp.awaitAll().firstOrNull { it != null }

        /**
         * A result needs both protocols; one side alone gives null.
         */
        if (imapHit != null && smtpHit != null) imapHit to smtpHit else null
    }

    protected open suspend fun greets(e: Endpoint, imap: Boolean): Boolean = runInterruptible(Dispatchers.IO) {
        // Refused connections, timeouts and handshake failures all count as no greeting.
        runCatching {
            Socket().use { raw ->
                raw.connect(InetSocketAddress(e.host, e.port), connectTimeoutMs)
                // Set after connecting, so a silent server makes readLine fail within
                // readTimeoutMs.
                raw.soTimeout = readTimeoutMs
                // STARTTLS candidates are only checked on their plaintext greeting; no upgrade is
                // attempted.
                val sock = if (e.security == ConnectionSecurity.SSL_TLS) {
                    val factory = probeSslFactory()
                    (factory.createSocket(raw, e.host, e.port, true) as SSLSocket).apply {
                        // Without this, the default factory checks the certificate chain but not
                        // that it names e.host.
                        sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                        startHandshake()
                    }
                } else raw
                // ISO_8859_1 maps every byte to a char, so odd greeting bytes never fail decoding.
                val first = sock.getInputStream().bufferedReader(Charsets.ISO_8859_1).readLine()
                if (first == null) false
                else if (imap) first.startsWith("* OK", ignoreCase = true) || first.startsWith("* PREAUTH", ignoreCase = true)
                else first.startsWith("220")
            }
        }.getOrDefault(false)
    }

    /**
     * SSL factory for probing — uses the platform's default trust store, so only
     * servers presenting a valid certificate for the host count as answering.
     * The probe only reads the banner, then hangs up.
     */
    private fun probeSslFactory(): SSLSocketFactory =
        SSLSocketFactory.getDefault() as SSLSocketFactory
}
