/*
 * Sends and receives whole messages over a blocking socket, each prefixed by its length as a
 * 4-byte big-endian int; read accepts only lengths from 1 to 8 MiB.
 */
package com.zaldera.mail.core.accounts.transfer

import java.io.Closeable
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

/** Enmarcado length-prefix (4 B big-endian) sobre un SocketChannel bloqueante. */
class FrameChannel(private val ch: SocketChannel) : Closeable {

    fun write(body: ByteArray) {
        val frame = ByteArray(4 + body.size)
        ByteBuffer.wrap(frame).putInt(body.size)
        System.arraycopy(body, 0, frame, 4, body.size)
        val buf = ByteBuffer.wrap(frame)
        // A single channel write may send only part of the buffer, so it loops until nothing
        // remains.
        while (buf.hasRemaining()) ch.write(buf)
    }

    fun read(): ByteArray {
        val len = ByteBuffer.allocate(4).also { fill(it) }.getInt(0)
        if (len <= 0 || len > 8 * 1024 * 1024) throw TransferException(
            TransferException.Kind.PROTOCOL, "trama de $len bytes")
        return ByteBuffer.allocate(len).also { fill(it) }.array()
    }

    private fun fill(b: ByteBuffer) {
        // A read of -1 means the peer closed the connection partway through a frame, which is
        // reported as EOFException.
        while (b.hasRemaining()) if (ch.read(b) < 0) throw EOFException("conexión cerrada")
    }

    override fun close() = runCatching { ch.close() }.let { }
}
