// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail.ssl

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocketFactory

/**
 * Opens TLS connections with the caller's trust rules. [createSocket] wraps a connected [socket]
 * (or connects one when null) and returns it after the handshake; a refused chain surfaces as an
 * exception whose causes hold a [com.fsck.k9.mail.CertificateChainException].
 */
interface TrustedSocketFactory {
    fun createSocket(socket: Socket?, host: String, port: Int, clientCertificateAlias: String?): Socket
}

/** The [TrustedSocketFactory] as the SSLSocketFactory Angus Mail asks for, bound to one server. */
internal class BoundSslSocketFactory(
    private val factory: TrustedSocketFactory,
    private val host: String,
    private val port: Int,
    private val alias: String?,
    private val opened: (Socket) -> Unit = {},
) : SSLSocketFactory() {
    private val defaults = getDefault() as SSLSocketFactory

    override fun getDefaultCipherSuites(): Array<String> = defaults.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = defaults.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        factory.createSocket(s, this.host, this.port, alias).also(opened)

    override fun createSocket(host: String, port: Int): Socket = layered(InetSocketAddress(host, port))
    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        layered(InetSocketAddress(host, port))
    override fun createSocket(host: InetAddress, port: Int): Socket = layered(InetSocketAddress(host, port))
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        layered(InetSocketAddress(address, port))

    private fun layered(address: InetSocketAddress): Socket {
        val plain = Socket()
        plain.connect(address)
        return createSocket(plain, host, port, true)
    }
}
