// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail.internet

import com.fsck.k9.mail.Address
import com.fsck.k9.mail.Body
import com.fsck.k9.mail.Message
import com.fsck.k9.mail.Multipart
import com.fsck.k9.mail.Part
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.ParameterList
import java.net.URLEncoder
import org.apache.james.mime4j.codec.DecodeMonitor
import org.apache.james.mime4j.codec.DecoderUtil

object MimeMessageHelper {
    /** Sets [body] on [part] with the Content-Type and Content-Transfer-Encoding the body needs. */
    @JvmStatic
    fun setBody(part: Part, body: Body?) {
        part.body = body
        if (part is Message) part.setHeader("MIME-Version", "1.0")
        when (body) {
            is Multipart -> {
                part.setHeader("Content-Type", "${body.mimeType}; boundary=\"${body.boundary}\"")
                part.setHeader("Content-Transfer-Encoding", "7bit")
            }
            is TextBody -> {
                part.setHeader("Content-Type", "${part.mimeType}; charset=utf-8")
                part.setHeader("Content-Transfer-Encoding", body.getEncoding())
            }
            is RawDataBody -> part.setHeader("Content-Transfer-Encoding", body.getEncoding())
        }
    }
}

object MimeUtility {
    /** Joins folded header lines. */
    @JvmStatic
    fun unfold(s: String): String = s.replace(Regex("\r?\n(?=[ \t])"), "")

    /** Unfolds and decodes RFC 2047 encoded words. */
    @JvmStatic
    @JvmOverloads
    fun unfoldAndDecode(s: String, message: Part? = null): String =
        DecoderUtil.decodeEncodedWords(unfold(s), DecodeMonitor.SILENT)

    /** The first leaf part of [mimeType], depth first, or null. */
    @JvmStatic
    fun findFirstPartByMimeType(part: Part, mimeType: String): Part? {
        val body = part.body
        if (body is Multipart) {
            for (i in 0 until body.count) findFirstPartByMimeType(body.getBodyPart(i), mimeType)?.let { return it }
            return null
        }
        return part.takeIf { it.mimeType.equals(mimeType, true) }
    }

    /** The value of parameter [name] in a header like `text/plain; charset=utf-8`, or its leading value when [name] is null. */
    @JvmStatic
    fun getHeaderParameter(headerValue: String, name: String?): String? {
        val value = unfold(headerValue)
        if (name == null) return value.substringBefore(';').trim()
        val params = value.substringAfter(';', "")
        if (params.isBlank()) return null
        return runCatching { ParameterList(";$params").get(name) }.getOrNull()
            ?: Regex("""(?i)(?:^|;)\s*${Regex.escape(name)}\s*=\s*("([^"]*)"|[^;\s]+)""").find(params)
                ?.let { m -> m.groupValues[2].ifEmpty { m.groupValues[1] } }
    }
}

object MessageExtractor {
    /** The decoded text of a text/ leaf part, or null for other parts. */
    @JvmStatic
    fun getTextFromPart(part: Part): String? {
        val body = part.body ?: return null
        if (body is Multipart || !part.mimeType.startsWith("text/")) return null
        val charset = part.contentType?.let { MimeUtility.getHeaderParameter(it, "charset") }
        return OneBMime.decodeCharset(body.getInputStream().use { it.readBytes() }, charset)
    }
}

object MessageIdParser {
    /** The `<id>` tokens of a Message-ID list, brackets kept; throws on anything that is not one. */
    @JvmStatic
    fun parseList(input: String): List<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < input.length) {
            val c = input[i]
            when {
                c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == ',' -> i++
                c == '(' -> {
                    var depth = 0
                    while (i < input.length) {
                        if (input[i] == '(') depth++
                        if (input[i] == ')' && --depth == 0) break
                        i++
                    }
                    require(i < input.length) { "Unterminated comment in message id list" }
                    i++
                }
                c == '<' -> {
                    val end = input.indexOf('>', i)
                    require(end > 0) { "Missing '>' in message id list at $i" }
                    val id = input.substring(i + 1, end)
                    val left = id.substringBefore('@', "")
                    val right = id.substringAfter('@', "")
                    require(left.isNotEmpty() && right.isNotEmpty() && id.none { it.isWhitespace() || it == '<' }) {
                        "Malformed message id <$id>"
                    }
                    out += "<$id>"
                    i = end + 1
                }
                else -> throw IllegalArgumentException("Unexpected '$c' in message id list at $i")
            }
        }
        return out
    }
}

object AddressHeaderBuilder {
    /** Addresses as a header value, display names quoted or RFC 2047-encoded as needed. */
    @JvmStatic
    fun createHeaderValue(addresses: Array<Address>): String =
        InternetAddress.toString(
            addresses.map { InternetAddress(it.address, it.personal?.takeIf { p -> p.isNotBlank() }, "UTF-8") }.toTypedArray(),
            "Reply-To: ".length,
        )
}

object Headers {
    @JvmStatic
    fun contentType(mimeType: String, name: String?): String =
        if (name == null) mimeType else "$mimeType; ${parameter("name", name)}"

    @JvmStatic
    @JvmOverloads
    fun contentDisposition(disposition: String, fileName: String?, size: Long? = null): String = buildString {
        append(disposition)
        if (fileName != null) append("; ").append(parameter("filename", fileName))
        if (size != null) append("; size=").append(size)
    }

    /** `name="value"`, or the RFC 2231 form for values that are not plain ASCII. */
    private fun parameter(name: String, value: String): String =
        if (value.all { it.code in 0x20..0x7e }) {
            "$name=\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        } else {
            "$name*=UTF-8''" + URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        }
}
