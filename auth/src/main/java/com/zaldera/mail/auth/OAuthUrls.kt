package com.zaldera.mail.auth

import java.net.URLDecoder
import java.net.URLEncoder

/** Codificação/parsing de URLs de formulário e query (UTF-8). */
object OAuthUrls {
    // URLEncoder usa x-www-form-urlencoded (espaço vira `+`); na query o espaço vira `%20`.
    fun formEncode(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * Replacing "+" afterwards only touches spaces, because a literal plus is already encoded as
     * %2B. Example: "a b+c" becomes "a%20b%2Bc".
     */
    fun queryEncode(s: String) = formEncode(s).replace("+", "%20")
    /**
     * Decodes both "+" and %20 to a space. A malformed % escape throws IllegalArgumentException.
     */
    fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    /** Corpo `application/x-www-form-urlencoded`. */
    fun form(params: Map<String, String>) =
        params.entries.joinToString("&") { "${formEncode(it.key)}=${formEncode(it.value)}" }

    /** Query string (após `?`). */
    fun query(params: Map<String, String>) =
        params.entries.joinToString("&") { "${queryEncode(it.key)}=${queryEncode(it.value)}" }

    /**
     * Faz o parse de uma query/form string **sem** perder `=` nos valores: cada par é
     * cortado só no primeiro `=`, e chave e valor são decodificados.
     */
    fun parseQuery(raw: String?): Map<String, String> =
        (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
            // A pair without "=" maps to an empty value. A repeated key keeps the last value.
            // Example: "code=a=b" gives code to "a=b".
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
}
