// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail

import com.fsck.k9.mail.internet.MimeHeader
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom

/** The content of a part. [getInputStream] gives the decoded bytes, [writeTo] the transfer-encoded form. */
interface Body {
    fun getInputStream(): InputStream
    fun setEncoding(encoding: String?)
    fun writeTo(out: OutputStream)
}

/** A piece of a message that carries headers and a body. */
interface Part {
    var body: Body?
    /** The raw Content-Type header, or null. */
    val contentType: String?
    /** The raw Content-Disposition header, or null. */
    val disposition: String?
    /** The lower-case type/subtype of Content-Type, text/plain when none is set. */
    val mimeType: String
    fun getHeader(name: String): Array<String>
    fun setHeader(name: String, value: String)
    fun addHeader(name: String, value: String)
    fun writeTo(out: OutputStream)
}

/** Headers and body shared by messages and body parts. */
abstract class HeaderPart : Part {
    internal val header = MimeHeader()
    override var body: Body? = null

    override val contentType: String? get() = header.first("Content-Type")
    override val disposition: String? get() = header.first("Content-Disposition")
    override val mimeType: String
        get() = contentType?.substringBefore(';')?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: "text/plain"

    override fun getHeader(name: String): Array<String> = header.all(name).toTypedArray()
    override fun setHeader(name: String, value: String) = header.set(name, value)
    override fun addHeader(name: String, value: String) = header.add(name, value)

    override fun writeTo(out: OutputStream) {
        header.writeTo(out)
        out.write(CRLF)
        body?.writeTo(out)
    }

    internal companion object {
        val CRLF = "\r\n".toByteArray(Charsets.US_ASCII)
    }
}

abstract class BodyPart : HeaderPart()

/** A body made of parts. */
abstract class Multipart : Body {
    abstract val mimeType: String
    abstract val boundary: String
    private val parts = mutableListOf<BodyPart>()

    val count: Int get() = parts.size
    fun getBodyPart(index: Int): BodyPart = parts[index]
    fun addBodyPart(part: BodyPart) {
        parts += part
    }
}

/** A whole message. */
abstract class Message : HeaderPart() {
    enum class RecipientType { TO, CC, BCC }

    abstract fun getRecipients(type: RecipientType): Array<Address>
}

/** A mail address with an optional display name. */
class Address(val address: String?, val personal: String? = null) {
    override fun toString(): String = if (personal.isNullOrBlank()) address.orEmpty() else "$personal <$address>"
}

/** Makes the boundaries of multipart bodies. */
class BoundaryGenerator private constructor() {
    private val random = SecureRandom()

    fun generateBoundary(): String {
        val chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        return "----" + (1..30).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    companion object {
        private val instance = BoundaryGenerator()

        @JvmStatic
        fun getInstance(): BoundaryGenerator = instance
    }
}
