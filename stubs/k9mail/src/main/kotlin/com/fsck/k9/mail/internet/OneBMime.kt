// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail.internet

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset

/** Text decoding of fetched body sections. */
object OneBMime {
    /** [raw] section bytes in transfer [encoding] → text in [charset]. */
    @JvmStatic
    fun decodeText(raw: ByteArray, encoding: String, charset: String?): String {
        val bytes = runCatching { decoding(raw.inputStream(), encoding).use { it.readBytes() } }.getOrElse { raw }
        return decodeCharset(bytes, charset)
    }

    /**
     * Bytes → text in the named charset. No charset, US-ASCII or an unknown one: UTF-8 when the
     * bytes are valid UTF-8, else windows-1252.
     */
    internal fun decodeCharset(bytes: ByteArray, charset: String?): String {
        val named = charset?.trim()?.trim('"')?.let { runCatching { Charset.forName(it) }.getOrNull() }
        if (named != null && named != Charsets.US_ASCII) return String(bytes, named)
        return try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            String(bytes, Charset.forName("windows-1252"))
        }
    }
}
