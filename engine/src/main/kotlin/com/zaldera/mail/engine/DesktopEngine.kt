package com.zaldera.mail.engine

import com.fsck.k9.mail.CertificateChainException
import com.fsck.k9.mail.ServerSettings
import com.fsck.k9.mail.oauth.OAuth2TokenProvider
import com.fsck.k9.mail.ssl.TrustedSocketFactory
import com.fsck.k9.mail.store.imap.ImapStore
import com.fsck.k9.mail.transport.smtp.SmtpTransport
import java.io.ByteArrayInputStream
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager

/**
 * The app's door to the mail library: hands out IMAP stores and SMTP transports, and keeps the
 * server certificates the user accepted (in [dataDir]/trusted-certificates). Every IMAP and SMTP
 * connection trusts the system's certificate authorities plus the certificates accepted for its
 * host and port.
 */
class DesktopEngine private constructor(val dataDir: File) {

    private val trustFile = File(dataDir, "trusted-certificates")
    /** Accepted certificates by "host:port" (host lower-case). */
    private val accepted = LinkedHashMap<String, MutableList<X509Certificate>>()

    private val systemTrust: X509ExtendedTrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509ExtendedTrustManager>().first()

    private val sockets = object : TrustedSocketFactory {
        override fun createSocket(socket: Socket?, host: String, port: Int, clientCertificateAlias: String?): Socket {
            val context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf(HostTrust(host, port)), null)
            val ssl = (if (socket == null) context.socketFactory.createSocket(host, port)
                else context.socketFactory.createSocket(socket, host, port, true)) as SSLSocket
            // The host name is checked against the certificate unless the user accepted it for this server.
            ssl.sslParameters = ssl.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            try {
                ssl.startHandshake()
            } catch (e: Exception) {
                runCatching { ssl.close() }
                throw e
            }
            return ssl
        }
    }

    fun imapStore(settings: ServerSettings, oauth: OAuth2TokenProvider?, name: String): ImapStore =
        ImapStore(settings, oauth, sockets, name)

    fun smtp(settings: ServerSettings, oauth: OAuth2TokenProvider?): SmtpTransport =
        SmtpTransport(settings, sockets, oauth)

    /** Trusts [certificate] from now on for connections to [host]:[port], also after a restart. */
    @Synchronized
    fun acceptCertificate(host: String, port: Int, certificate: X509Certificate) {
        val list = accepted.getOrPut(key(host, port)) { mutableListOf() }
        if (list.none { it.encoded.contentEquals(certificate.encoded) }) list += certificate
        save()
    }

    /** (host, port, SHA-256 fingerprint) of every accepted certificate. */
    @Synchronized
    fun acceptedCertificates(): List<Triple<String, Int, String>> =
        accepted.flatMap { (key, certs) ->
            val host = key.substringBeforeLast(':')
            val port = key.substringAfterLast(':').toInt()
            certs.map { Triple(host, port, fingerprint(it)) }
        }

    @Synchronized
    private fun isAccepted(host: String, port: Int, certificate: X509Certificate): Boolean =
        accepted[key(host, port)]?.any { it.encoded.contentEquals(certificate.encoded) } == true

    /** One line per certificate: host, port and the DER bytes in base64, tab-separated. */
    private fun load() {
        if (!trustFile.isFile) return
        val factory = CertificateFactory.getInstance("X.509")
        trustFile.readLines().filter { it.isNotBlank() }.forEach { line ->
            val (host, port, der) = line.split('\t')
            val cert = factory.generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(der))) as X509Certificate
            accepted.getOrPut(key(host, port.toInt())) { mutableListOf() } += cert
        }
    }

    private fun save() {
        dataDir.mkdirs()
        val text = accepted.entries.joinToString("") { (key, certs) ->
            certs.joinToString("") { cert ->
                "${key.substringBeforeLast(':')}\t${key.substringAfterLast(':')}\t${Base64.getEncoder().encodeToString(cert.encoded)}\n"
            }
        }
        val tmp = File(dataDir, "trusted-certificates.tmp")
        tmp.writeText(text)
        Files.move(tmp.toPath(), trustFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * Trust for one server: a leaf certificate the user accepted for this host and port passes;
     * anything else must pass the system's check (chain and host name). A refusal carries the chain.
     */
    private inner class HostTrust(private val host: String, private val port: Int) : X509ExtendedTrustManager() {
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket?) =
            check(chain) { systemTrust.checkServerTrusted(chain, authType, socket) }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine?) =
            check(chain) { systemTrust.checkServerTrusted(chain, authType, engine) }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
            check(chain) { systemTrust.checkServerTrusted(chain, authType) }

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket?) =
            throw CertificateException("No client certificates are trusted")

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine?) =
            throw CertificateException("No client certificates are trusted")

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            throw CertificateException("No client certificates are trusted")

        override fun getAcceptedIssuers(): Array<X509Certificate> = systemTrust.acceptedIssuers

        private fun check(chain: Array<X509Certificate>, system: () -> Unit) {
            if (chain.isNotEmpty() && isAccepted(host, port, chain[0])) return
            try {
                system()
            } catch (e: CertificateException) {
                throw CertificateChainException(e.message, chain, e)
            }
        }
    }

    companion object {
        fun init(dataDir: File): DesktopEngine = DesktopEngine(dataDir).apply {
            dataDir.mkdirs()
            load()
        }

        private fun key(host: String, port: Int) = "${host.lowercase()}:$port"

        /** SHA-256 of the certificate as upper-case hex pairs joined by colons. */
        private fun fingerprint(cert: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString(":") { "%02X".format(it) }
    }
}
