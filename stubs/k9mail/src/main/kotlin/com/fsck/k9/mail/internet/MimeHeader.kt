// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail.internet

import java.io.OutputStream

/** The ordered header fields of a part; values are kept raw (folded, still encoded). */
class MimeHeader {
    private val fields = mutableListOf<Pair<String, String>>()

    fun first(name: String): String? = fields.firstOrNull { it.first.equals(name, true) }?.second

    fun all(name: String): List<String> = fields.filter { it.first.equals(name, true) }.map { it.second }

    fun add(name: String, value: String) {
        fields += name to value
    }

    /** Replaces every field of that name, keeping the place of the first one. */
    fun set(name: String, value: String) {
        val at = fields.indexOfFirst { it.first.equals(name, true) }
        remove(name)
        if (at < 0) fields += name to value else fields.add(at, name to value)
    }

    fun remove(name: String) {
        fields.removeAll { it.first.equals(name, true) }
    }

    fun writeTo(out: OutputStream) {
        for ((name, value) in fields) {
            out.write(fold("$name: $value").toByteArray(Charsets.UTF_8))
            out.write("\r\n".toByteArray(Charsets.US_ASCII))
        }
    }

    /** Folds an unfolded line longer than 78 characters at its spaces. */
    private fun fold(line: String): String {
        if (line.length <= 78 || line.contains('\n')) return line
        val sb = StringBuilder()
        var rest = line
        while (rest.length > 78) {
            val cut = rest.lastIndexOf(' ', 78).takeIf { it > 0 } ?: rest.indexOf(' ', 78).takeIf { it > 0 } ?: break
            sb.append(rest, 0, cut).append("\r\n")
            rest = rest.substring(cut)
        }
        return sb.append(rest).toString()
    }
}
