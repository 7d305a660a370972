// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail.store.imap

import jakarta.mail.FetchProfile
import java.net.Socket
import java.util.Properties
import javax.net.SocketFactory
import org.eclipse.angus.mail.iap.Argument
import org.eclipse.angus.mail.iap.Response
import org.eclipse.angus.mail.imap.CopyUID
import org.eclipse.angus.mail.imap.protocol.BASE64MailboxDecoder
import org.eclipse.angus.mail.imap.protocol.FetchItem
import org.eclipse.angus.mail.imap.protocol.FetchResponse
import org.eclipse.angus.mail.imap.protocol.IMAPProtocol
import org.eclipse.angus.mail.util.MailLogger

/** Angus Mail's IMAP protocol with the few protected helpers this stand-in needs, and Gmail's FETCH items. */
internal class ImapWire(host: String, port: Int, props: Properties, ssl: Boolean) :
    IMAPProtocol("imap", host, port, props, ssl, MailLogger(ImapWire::class.java, "DEBUG IMAP", false, System.out)) {

    fun mailbox(args: Argument, name: String): Argument = args.also { writeMailboxName(it, name) }

    fun copyUid(responses: Array<Response>): CopyUID? = getCopyUID(responses)

    override fun getFetchItems(): Array<FetchItem> = GMAIL_ITEMS

    private companion object {
        val GMAIL_ITEMS = arrayOf(
            object : FetchItem("X-GM-MSGID", null as FetchProfile.Item?) {
                override fun parseItem(r: FetchResponse): Any = r.readLong()
            },
            object : FetchItem("X-GM-THRID", null as FetchProfile.Item?) {
                override fun parseItem(r: FetchResponse): Any = r.readLong()
            },
            object : FetchItem("X-GM-LABELS", null as FetchProfile.Item?) {
                override fun parseItem(r: FetchResponse): Any =
                    (r.readAtomStringList() ?: emptyArray()).map { BASE64MailboxDecoder.decode(it) }
            },
        )
    }
}

/** Remembers the socket a connection runs on, so IDLE can lengthen its timeout and close() can cut it. */
internal class SocketHolder : SocketFactory() {
    @Volatile
    var socket: Socket? = null

    fun close() {
        runCatching { socket?.close() }
    }

    override fun createSocket(): Socket = Socket().also { socket = it }
    override fun createSocket(host: String, port: Int): Socket = Socket(host, port).also { socket = it }
    override fun createSocket(host: String, port: Int, localHost: java.net.InetAddress?, localPort: Int): Socket =
        Socket(host, port, localHost, localPort).also { socket = it }
    override fun createSocket(host: java.net.InetAddress, port: Int): Socket = Socket(host, port).also { socket = it }
    override fun createSocket(address: java.net.InetAddress, port: Int, localAddress: java.net.InetAddress?, localPort: Int): Socket =
        Socket(address, port, localAddress, localPort).also { socket = it }
}
