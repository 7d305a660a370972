package com.zaldera.mail.core.discovery

import com.zaldera.mail.core.api.DiscoveredConfig
import com.zaldera.mail.core.api.DiscoverySource
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element

/**
 * Autoconfig documents (Thunderbird's `config-v1.1.xml` format) over HTTP: the domain's own
 * autoconfig and the public ISPDB. Each lookup gives null when no document has an IMAP and an SMTP
 * server.
 *
 * [domainUrls] lists the domain's autoconfig URLs for a domain and an address; [ispdbBase] is the
 * ISPDB prefix the domain is appended to.
 */
class AutoconfigSources(
    private val domainUrls: (domain: String, address: String) -> List<String> = { domain, address ->
        listOf(
            "https://autoconfig.$domain/mail/config-v1.1.xml?emailaddress=${URLEncoder.encode(address, "UTF-8")}",
            "https://$domain/.well-known/autoconfig/mail/config-v1.1.xml",
        )
    },
    private val ispdbBase: String = "https://autoconfig.thunderbird.net/v1.1/",
    private val timeout: Duration = Duration.ofSeconds(4),
) {
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(timeout)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /** The domain's own autoconfig document. */
    suspend fun domain(address: String): DiscoveredConfig? {
        val domain = address.substringAfterLast('@').lowercase()
        for (url in domainUrls(domain, address)) {
            fetch(url)?.let { parse(it, address, DiscoverySource.DOMAIN_AUTOCONFIG) }?.let { return it }
        }
        return null
    }

    /** The ISPDB entry for the address's domain. */
    suspend fun ispdb(address: String): DiscoveredConfig? =
        ispdbFor(address.substringAfterLast('@').lowercase(), address)

    /** The ISPDB entry for [domain] (for example the MX host's domain), filled in for [address]. */
    suspend fun ispdbFor(domain: String, address: String): DiscoveredConfig? =
        fetch(ispdbBase + domain)?.let { parse(it, address, DiscoverySource.ISPDB) }

    /** The body of a 200 answer, or null on any failure. */
    private suspend fun fetch(url: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            val request = HttpRequest.newBuilder(URI(url)).timeout(timeout).GET().build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofByteArray())
            response.body().takeIf { response.statusCode() == 200 && it.size <= MAX_BYTES }
        }.getOrNull()
    }

    companion object {
        private const val MAX_BYTES = 512 * 1024

        /** Reads a `config-v1.1.xml` document; the first IMAP and the first SMTP server are taken. */
        internal fun parse(xml: ByteArray, address: String, source: DiscoverySource): DiscoveredConfig? {
            val doc = runCatching {
                DocumentBuilderFactory.newInstance().apply {
                    setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                    setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
                }.newDocumentBuilder().parse(ByteArrayInputStream(xml))
            }.getOrNull() ?: return null
            val provider = doc.getElementsByTagName("emailProvider").item(0) as? Element ?: return null
            val incoming = servers(provider, "incomingServer").firstOrNull { it.getAttribute("type") == "imap" } ?: return null
            val outgoing = servers(provider, "outgoingServer").firstOrNull { it.getAttribute("type") == "smtp" } ?: return null
            val imap = server(incoming, ServerProtocol.IMAP, address) ?: return null
            val smtp = server(outgoing, ServerProtocol.SMTP, address) ?: return null
            val auths = authMethods(incoming)
            val known = Providers.forServerHost(imap.host)
            return DiscoveredConfig(
                provider = known?.kind ?: ProviderKind.GENERIC_IMAP,
                incoming = imap.copy(auth = auths.first()),
                outgoing = smtp.copy(auth = authMethods(outgoing).first()),
                authMethods = auths,
                source = source,
                trusted = false,
                appPasswordHelpUrl = known?.appPasswordHelpUrl,
                providerDisplayName = known?.displayName ?: text(provider, "displayName"),
            )
        }

        private fun servers(parent: Element, tag: String): List<Element> {
            val nodes = parent.getElementsByTagName(tag)
            return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
        }

        private fun text(parent: Element, tag: String): String? =
            parent.getElementsByTagName(tag).item(0)?.textContent?.trim()?.takeIf { it.isNotEmpty() }

        private fun server(e: Element, protocol: ServerProtocol, address: String): ServerConfig? {
            val host = text(e, "hostname")?.lowercase() ?: return null
            val port = text(e, "port")?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            val security = when (text(e, "socketType")?.uppercase()) {
                "SSL" -> ConnectionSecurity.SSL_TLS
                "STARTTLS" -> ConnectionSecurity.STARTTLS
                "PLAIN" -> ConnectionSecurity.NONE
                else -> return null
            }
            val username = (text(e, "username") ?: "%EMAILADDRESS%")
                .replace("%EMAILADDRESS%", address)
                .replace("%EMAILLOCALPART%", address.substringBefore('@'))
                .replace("%EMAILDOMAIN%", address.substringAfterLast('@'))
            return ServerConfig(protocol, host, port, security, username, AuthMethod.PASSWORD)
        }

        /** OAuth2 first when offered; password otherwise. */
        private fun authMethods(e: Element): List<AuthMethod> {
            val names = servers(e, "authentication").map { it.textContent.trim().lowercase() }
            return buildList {
                if ("oauth2" in names) add(AuthMethod.OAUTH2)
                if (names.isEmpty() || names.any { it.startsWith("password") }) add(AuthMethod.PASSWORD)
            }.ifEmpty { listOf(AuthMethod.PASSWORD) }
        }
    }
}
