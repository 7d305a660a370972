/*
 * Parses a mailto link into a ComposePrefill. The address part before '?' seeds the to list, then
 * each '&'-separated query pair is decoded and routed by its lowercased key. parse returns null
 * for anything not starting with mailto:, and fromArgs returns the first argument that parses.
 */
package com.zaldera.mail.desktop

import com.zaldera.mail.ui.main.ComposePrefill
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Interpreta enlaces `mailto:` de la forma
 * `mailto:destino@dominio?subject=Asunto&cc=..&to=..&bcc=..&body=Texto&in-reply-to=..`.
 * Devuelve el relleno sin validar direcciones.
 */
object Mailto {

    fun parse(uri: String): ComposePrefill? {
        val trimmed = uri.trim()
        // The check ignores case, so MAILTO: also passes; 7 is the length of the prefix.
        if (!trimmed.regionMatches(0, "mailto:", 0, 7, ignoreCase = true)) return null
        val rest = trimmed.substring(7)
        val path = rest.substringBefore('?')
        // Without a '?' the query is empty and the loop below is skipped.
        val query = rest.substringAfter('?', missingDelimiterValue = "")

        val to = mutableListOf<String>().apply { addAll(addresses(decode(path))) }
        val cc = mutableListOf<String>()
        val bcc = mutableListOf<String>()
        var subject: String? = null
        var body: String? = null
        var inReplyTo: String? = null
        if (query.isNotEmpty()) {
            for (pair in query.split('&')) {
                val key = decode(pair.substringBefore('=')).lowercase()
                // A pair with no '=' gets an empty value, so a bare subject key sets the subject
                // to an empty string.
                val value = decode(pair.substringAfter('=', ""))
                // Repeated to, cc and bcc keys accumulate, a repeated subject, body or in-reply-to
                // keeps the last value, and any other key is ignored.
                when (key) {
                    "to" -> to.addAll(addresses(value))
                    "cc" -> cc.addAll(addresses(value))
                    "bcc" -> bcc.addAll(addresses(value))
                    "subject" -> subject = value
                    "body" -> body = value.replace("\r\n", "\n")
                    "in-reply-to" -> inReplyTo = value.trim().removePrefix("<").removeSuffix(">")
                }
            }
        }
        return ComposePrefill(to, cc, bcc, subject, body, inReplyTo)
    }

    /** Relleno del primer argumento que sea un enlace `mailto:`. */
    fun fromArgs(args: List<String>): ComposePrefill? {
        for (arg in args) parse(arg)?.let { return it }
        return null
    }

    /**
     * For example "a@x, ,b@y" gives [a@x, b@y].
     */
    private fun addresses(value: String): List<String> =
        value.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    // El '+' se conserva literal; si la decodificación falla se devuelve el texto original.
    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8) }
            .getOrDefault(value)
}
