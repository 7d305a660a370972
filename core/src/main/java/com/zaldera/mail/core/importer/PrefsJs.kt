package com.zaldera.mail.core.importer

/**
 * Parser mínimo de `prefs.js` de Thunderbird. Cada fichero tiene líneas del tipo:
 *
 *     user_pref("mail.server.server1.hostname", "mail.example.com");
 *     user_pref("mail.server.server1.port", 993);
 *     user_pref("mail.identity.id1.useremail", "ventas@example.com");
 *
 * Valores: string (con escapes \n \r \t \uXXXX \xXX y el resto literal), entero o `true`/`false`.
 * NO implementamos el formato completo — solo el subconjunto de líneas `user_pref(...)`.
 *
 * No se evalúa ninguna cadena: se busca el marcador `user_pref(` y luego se parsea con índices.
 */
class PrefsJs private constructor(private val values: Map<String, Any>) {

    fun string(key: String): String? = values[key] as? String
    /**
     * Also accepts numeric strings, which covers values that did not fit in an Int.
     */
    fun int(key: String): Int? = when (val v = values[key]) {
        is Int -> v
        is String -> v.toIntOrNull()
        else -> null
    }
    /**
     * A nonzero Int counts as true. A String must be exactly "true" or "false".
     */
    fun bool(key: String): Boolean? = when (val v = values[key]) {
        is Boolean -> v
        is Int -> v != 0
        is String -> v.toBooleanStrictOrNull()
        else -> null
    }
    /** Lista separada por comas, sin espacios alrededor ni elementos vacíos. */
    fun list(key: String): List<String> =
        string(key)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    val size: Int get() = values.size

    companion object {
        fun parse(text: String): PrefsJs {
            val out = HashMap<String, Any>()
            var i = 0
            val n = text.length
            val marker = "user_pref("

            fun skipWs() {
                while (i < n && text[i].isWhitespace()) i++
            }
            fun readString(): String? {
                if (i >= n || text[i] != '"') return null
                i++ // comilla de apertura
                val sb = StringBuilder()
                while (i < n && text[i] != '"') {
                    val c = text[i++]
                    if (c == '\\' && i < n) {
                        when (val e = text[i++]) {
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> if (i + 4 <= n) { sb.append(text.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                            'x' -> if (i + 2 <= n) { sb.append(text.substring(i, i + 2).toInt(16).toChar()); i += 2 }
                            else -> sb.append(e)
                        }
                    } else sb.append(c)
                }
                if (i >= n) return null // cadena sin cerrar
                i++ // comilla de cierre
                return sb.toString()
            }

            while (true) {
                val start = text.indexOf(marker, i)
                if (start < 0) break
                // Descarta líneas comentadas (p.ej. `# user_pref("x", 1);`): en un `user_pref("`
                // real no hay texto no-espacio entre el inicio de línea y el marcador.
                val lineStart = text.lastIndexOf('\n', start - 1) + 1
                if (text.substring(lineStart, start).isNotBlank()) { i = start + marker.length; continue }
                i = start + marker.length
                skipWs()
                // A malformed key leaves i past the marker, so the search resumes with the next
                // `user_pref(`.
                val key = readString() ?: continue
                skipWs()
                if (i >= n || text[i] != ',') continue
                i++ // coma
                skipWs()
                val value: Any? = when {
                    i < n && text[i] == '"' -> readString()
                    text.startsWith("true", i) -> { i += 4; true }
                    text.startsWith("false", i) -> { i += 5; false }
                    else -> {
                        val s = i
                        // Reads a run of digits and '-'. A value out of Int range is kept as its
                        // digit String, so 3000000000 is stored as "3000000000", int() returns
                        // null and string() returns the digits. An unquoted value with no digits
                        // gives an empty run and the pref is dropped.
                        while (i < n && (text[i] == '-' || text[i].isDigit())) i++
                        text.substring(s, i).toIntOrNull()
                            ?: text.substring(s, i).toLongOrNull()?.toString()
                    }
                }
                // Values that fail to parse are not stored. A repeated key keeps the last value in
                // the text.
                if (value != null) out[key] = value
            }
            return PrefsJs(out)
        }
    }
}
