package com.zaldera.mail.core.discovery

import com.sun.net.httpserver.HttpServer
import com.zaldera.mail.core.api.DiscoveryEvent
import com.zaldera.mail.core.api.DiscoverySource
import com.zaldera.mail.core.api.StepStatus
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.ProviderKind
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class AutoDiscoveryTest {

    /** No DNS answers and no server greets, so only the table and the autoconfig can find anything. */
    private val silentDns = object : DnsResolver {
        override suspend fun mx(domain: String) = emptyList<String>()
        override suspend fun srv(name: String) = emptyList<SrvRecord>()
        override suspend fun resolves(host: String) = false
    }
    private val silentGuesser = object : Guesser() {
        override suspend fun greets(e: Endpoint, imap: Boolean) = false
    }

    @Test
    fun `a known provider comes from the built-in table`() = runBlocking {
        val events = AutoDiscovery(silentDns, guesser = silentGuesser).discover("ann@gmail.com").toList()
        assertEquals(DiscoveryEvent.Step(DiscoverySource.BUILT_IN, StepStatus.FOUND), events[1])
        val config = assertNotNull((events.last() as DiscoveryEvent.Finished).config)
        assertEquals(ProviderKind.GMAIL, config.provider)
        assertEquals("imap.gmail.com", config.incoming.host)
        assertEquals(listOf(AuthMethod.APP_PASSWORD), config.authMethods)
    }

    @Test
    fun `an autoconfig document served on this machine gives the servers`() = runBlocking {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/mail/config-v1.1.xml") { ex ->
            val body = """
                <clientConfig version="1.1"><emailProvider id="example.test">
                  <displayName>Example Mail</displayName>
                  <incomingServer type="imap"><hostname>imap.example.test</hostname><port>143</port>
                    <socketType>STARTTLS</socketType><username>%EMAILLOCALPART%</username>
                    <authentication>password-cleartext</authentication></incomingServer>
                  <outgoingServer type="smtp"><hostname>smtp.example.test</hostname><port>587</port>
                    <socketType>STARTTLS</socketType><username>%EMAILADDRESS%</username>
                    <authentication>password-cleartext</authentication></outgoingServer>
                </emailProvider></clientConfig>
            """.trimIndent().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
        try {
            val base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${http.address.port}"
            val sources = AutoconfigSources(domainUrls = { _, _ -> listOf("$base/mail/config-v1.1.xml") }, ispdbBase = "$base/ispdb/")
            val events = AutoDiscovery(silentDns, sources, silentGuesser, guessDelayMs = 0).discover("ann@example.test").toList()

            assertTrue(DiscoveryEvent.Step(DiscoverySource.DOMAIN_AUTOCONFIG, StepStatus.FOUND) in events)
            assertTrue(DiscoveryEvent.Step(DiscoverySource.ISPDB, StepStatus.NOT_FOUND) in events)
            val config = assertNotNull((events.last() as DiscoveryEvent.Finished).config)
            assertEquals(DiscoverySource.DOMAIN_AUTOCONFIG, config.source)
            assertEquals("imap.example.test", config.incoming.host)
            assertEquals(ConnectionSecurity.STARTTLS, config.incoming.security)
            assertEquals("ann", config.incoming.username)
            assertEquals("ann@example.test", config.outgoing.username)
            assertEquals("Example Mail", config.providerDisplayName)
        } finally {
            http.stop(0)
        }
    }
}
