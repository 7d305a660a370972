// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail.internet

import com.fsck.k9.mail.Body
import java.io.ByteArrayInputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Base64
import org.apache.james.mime4j.codec.QuotedPrintableInputStream
import org.apache.james.mime4j.codec.QuotedPrintableOutputStream

/** A body whose bytes are already in their transfer encoding. */
interface RawDataBody : Body {
    fun getEncoding(): String
}

/** A body that knows its size in bytes. */
interface SizeAware {
    val size: Long
}

/** Text written as UTF-8, quoted-printable unless another encoding is set. */
class TextBody(val text: String) : Body {
    private var transferEncoding = "quoted-printable"

    override fun getInputStream(): InputStream = ByteArrayInputStream(text.toByteArray(Charsets.UTF_8))

    override fun setEncoding(encoding: String?) {
        transferEncoding = encoding?.lowercase() ?: "quoted-printable"
    }

    fun getEncoding(): String = transferEncoding

    override fun writeTo(out: OutputStream) {
        val bytes = text.replace("\r\n", "\n").replace("\n", "\r\n").toByteArray(Charsets.UTF_8)
        when (transferEncoding) {
            "quoted-printable" -> QuotedPrintableOutputStream(KeepOpen(out), false).use { it.write(bytes) }
            "base64" -> out.write(Base64.getMimeEncoder().encode(bytes))
            else -> out.write(bytes)
        }
    }
}

/** The body of a parsed part: its bytes as they stood in the message, with their transfer encoding. */
class BinaryMemoryBody(private val bytes: ByteArray, private val encoding: String) : RawDataBody, SizeAware {
    override val size: Long get() = bytes.size.toLong()

    override fun getInputStream(): InputStream = decoding(ByteArrayInputStream(bytes), encoding)

    override fun setEncoding(encoding: String?) {
        if (encoding != null && !encoding.equals(this.encoding, true)) {
            throw IllegalArgumentException("cannot re-encode a ${this.encoding} body as $encoding")
        }
    }

    override fun getEncoding(): String = encoding

    override fun writeTo(out: OutputStream) = out.write(bytes)
}

/** Undoes a Content-Transfer-Encoding; unknown encodings pass through. */
internal fun decoding(input: InputStream, encoding: String?): InputStream = when (encoding?.trim()?.lowercase()) {
    "base64" -> Base64.getMimeDecoder().wrap(input)
    "quoted-printable" -> QuotedPrintableInputStream(input, false)
    else -> input
}

private class KeepOpen(out: OutputStream) : FilterOutputStream(out) {
    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
    override fun close() = flush()
}
