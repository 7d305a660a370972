package com.zaldera.mail.core.pro

import com.fsck.k9.mail.Multipart
import com.fsck.k9.mail.Part
import com.fsck.k9.mail.internet.MessageExtractor
import com.fsck.k9.mail.internet.MimeMessage
import com.fsck.k9.mail.internet.MimeUtility
import java.io.ByteArrayInputStream
import java.util.Base64

/**
 * MIME helpers: header encoding, message parsing, and reading bodies and attachment names.
 */
object ProMime {

    /** RFC 2047 Base64 encoded-word for a single header value (UTF-8 chunks of ≤45 bytes). Plain ASCII passes through. */
    fun encodeHeader(s: String): String {
        // Only printable ASCII passes unchanged; a tab, a newline or any non-ASCII char forces
        // encoding.
        if (s.all { it.code in 0x20..0x7e }) return s
        val words = mutableListOf<String>()
        val cur = StringBuilder()
        var i = 0
        while (i < s.length) {
            // Whole code points are added, so a surrogate pair is never split between words.
            val cp = s.codePointAt(i)
            val ch = String(Character.toChars(cp))
            val next = (cur.toString() + ch).toByteArray(Charsets.UTF_8)
            // A chunk is closed before it would pass 45 UTF-8 bytes; 45 bytes encode to 60 Base64
            // chars, so each word is 72 chars, within the 75-char limit.
            if (next.size > 45) { words += cur.toString(); cur.setLength(0) }
            cur.append(ch); i += Character.charCount(cp)
        }
        if (cur.isNotEmpty()) words += cur.toString()
        return words.joinToString(" ") { "=?UTF-8?B?" + Base64.getEncoder().encodeToString(it.toByteArray(Charsets.UTF_8)) + "?=" }
    }

    fun parse(raw: ByteArray): MimeMessage? =
        runCatching { MimeMessage.parseMimeMessage(ByteArrayInputStream(raw), false) }.getOrNull()

    /**
     * Only the first occurrence is read; a blank decoded value counts as absent.
     */
    fun header(m: MimeMessage, name: String): String? =
        m.getHeader(name).firstOrNull()?.let { MimeUtility.unfoldAndDecode(it, m).trim() }?.takeIf { it.isNotEmpty() }

    /** The text/html body if present, else the text/plain body wrapped into HTML paragraphs. */
    fun bodyHtml(m: MimeMessage): String {
        val html = MimeUtility.findFirstPartByMimeType(m, "text/html")?.let(::text)
        // A full HTML document is reduced to its body content.
        if (html != null) return innerBody(html)
        val plain = MimeUtility.findFirstPartByMimeType(m, "text/plain")?.let(::text) ?: "".trimEnd()
        // Trailing blank lines are dropped and inner blank lines become empty paragraphs, e.g.
        // "a\n\nb\n" gives <p>a</p><p><br></p><p>b</p>.
        return plain.split(Regex("\\r?\\n")).dropLastWhile { it.isBlank() }
            .joinToString(separator = "") { if (it.isBlank()) "<p><br></p>" else "<p>${TemplateFields.escapeHtml(it)}</p>" }
    }

    fun plainText(m: MimeMessage): String? = MimeUtility.findFirstPartByMimeType(m, "text/plain")?.let(::text)

    /** Filenames of every leaf part that looks like an attachment (disposition or a name, not an inline text body). */
    fun attachmentNames(m: MimeMessage): List<String> {
        val out = mutableListOf<String>()
        visitAttachments(m, out)
        return out
    }

    private fun text(p: Part): String? = MessageExtractor.getTextFromPart(p)

    /** The inside of <body>…</body> when [html] is a full document, else [html] trimmed. */
    fun innerBody(html: String): String {
        val open = Regex("<body[^>]*>", RegexOption.IGNORE_CASE).find(html) ?: return html.trim()
        val close = html.lastIndexOf("</body>", ignoreCase = true)
        // Without a </body> after the opening tag, the content runs to the end of the string.
        val end = if (close > open.range.last) close else html.length
        return html.substring(open.range.last + 1, end).trim()
    }

    private fun visitAttachments(part: Part, out: MutableList<String>) {
        val body = part.body
        if (body is Multipart) { for (i in 0 until body.count) visitAttachments(body.getBodyPart(i), out); return }
        val disposition = part.disposition?.let { MimeUtility.unfoldAndDecode(it) }.orEmpty()
        // The disposition filename wins over the content-type name.
        val filename = MimeUtility.getHeaderParameter(disposition, "filename")
            ?: MimeUtility.getHeaderParameter(part.contentType.orEmpty(), "name")
        // An attachment is named and either has an "attachment" disposition or is not a text part.
        if (filename != null && (disposition.startsWith("attachment", true) || !part.mimeType.startsWith("text/"))) {
            out += filename
        }
    }
}
