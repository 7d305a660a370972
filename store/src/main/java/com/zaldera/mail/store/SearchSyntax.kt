package com.zaldera.mail.store

import com.zaldera.mail.core.model.FolderRole
import java.time.format.DateTimeFormatter

/** Sintaxis de búsqueda: tokenizado, operadores y expresiones MATCH de FTS5. */
object SearchSyntax {

    /** Palabras de carpeta → rol, ya sin acentos ni mayúsculas. */
    private val ROLE_WORDS = mapOf(
        "inbox" to FolderRole.INBOX, "bandeja" to FolderRole.INBOX, "entrada" to FolderRole.INBOX,
        "sent" to FolderRole.SENT, "enviados" to FolderRole.SENT,
        "drafts" to FolderRole.DRAFTS, "borradores" to FolderRole.DRAFTS,
        "archive" to FolderRole.ARCHIVE, "archivo" to FolderRole.ARCHIVE,
        "archived" to FolderRole.ARCHIVE,
        "trash" to FolderRole.TRASH, "deleted" to FolderRole.TRASH,
        "papelera" to FolderRole.TRASH, "eliminados" to FolderRole.TRASH,
        "junk" to FolderRole.JUNK, "spam" to FolderRole.JUNK,
        "correo no deseado" to FolderRole.JUNK,
        "outbox" to FolderRole.OUTBOX,
        "all" to FolderRole.ALL, "todos" to FolderRole.ALL,
    )

    /** Formatos de fecha aceptados, más laxos que ISO. */
    private val DATE_FORMATS = listOf("yyyy-MM-dd", "yyyy/MM/dd", "d/M/yyyy", "d-M-yyyy", "d.M.yyyy")
        .map { DateTimeFormatter.ofPattern(it) }

    data class Term(val text: String, val phrase: Boolean, val column: String? = null)

    data class Parsed(
        /**
         * Bloques del filtro de texto: dentro de UN bloque los términos van con OR
         * (`OR` entre ellos), y los bloques entre sí van con AND. Así
         * `foo bar OR baz` = foo AND (bar OR baz).
         */
        val groups: List<List<Term>> = emptyList(),
        /** Términos excluidos con `-término`: no deben aparecer en ningún campo. */
        val negated: List<Term> = emptyList(),
        /** Terms from:<v> — match against the from_text column. */
        val from: List<Term> = emptyList(),
        /** Terms to:/cc:<v> — match the to_text column. */
        val to: List<Term> = emptyList(),
        /** Terms subject:<v> — match the subject column only. */
        val subject: List<Term> = emptyList(),
        val hasAttachment: Boolean? = null,
        val unread: Boolean? = null,
        val flagged: Boolean? = null,
        /** Inclusive lower bound from after:/since:/on:. */
        val after: java.time.LocalDate? = null,
        /** Exclusive upper bound from before:/until:/on:. */
        val before: java.time.LocalDate? = null,
        /** Cuenta(s) a la(s) que se ciñe la búsqueda (cuenta:/account:). */
        val accounts: List<String> = emptyList(),
        /** Carpeta(s) donde buscar (folder:/in:/en:/carpeta:). */
        val folders: List<String> = emptyList(),
    )

    private data class Token(val key: String?, val value: String, val quoted: Boolean, val negated: Boolean)

    /** Divide en tokens respetando comillas y el prefijo `-`. */
    private fun tokenize(s: String): List<Token> {
        val out = ArrayList<Token>()
        var i = 0
        while (i < s.length) {
            // Skipping whitespace before the end check keeps trailing spaces from producing an
            // empty final token.
            while (i < s.length && s[i].isWhitespace()) i++
            if (i >= s.length) break
            var negated = false
            // `-` excluye el término, pero sólo pegado a una palabra: un guion solo
            // en medio del texto (o `- palabra`) sigue siendo un literal normal.
            if (s[i] == '-' && i + 1 < s.length && !s[i + 1].isWhitespace()) { negated = true; i++ }
            // Prefijo "clave:" opcional (clave alfabética, sin espacios en el valor).
            var key: String? = null
            // The key must be letters followed directly by a colon. The next check also needs a
            // non-space character after it, so "from: x" or a trailing "from:" stays plain text.
            val m = Regex("^([\\p{L}]+):").find(s.substring(i))
            if (m != null && i + m.value.length < s.length && !s[i + m.value.length].isWhitespace()) {
                key = m.groupValues[1].lowercase(); i += m.value.length
            }
            if (i < s.length && s[i] == '"') {
                val close = s.indexOf('"', i + 1)
                // An unclosed quote takes the rest of the input as the value, and the scan ends.
                val v = if (close < 0) s.substring(i + 1) else s.substring(i + 1, close)
                i = if (close < 0) s.length else close + 1
                out += Token(key, v, quoted = true, negated = negated)
            } else {
                val start = i
                // An unquoted token runs to the next whitespace. Any quote characters inside it
                // are stripped.
                while (i < s.length && !s[i].isWhitespace()) i++
                out += Token(key, s.substring(start, i).replace("\"", ""), quoted = false, negated = negated)
            }
        }
        return out
    }

    /** Palabra de carpeta → rol, sin acentos ni mayúsculas; null si no es ninguna. */
    fun roleOf(word: String): FolderRole? = ROLE_WORDS[Codec.fold(word.trim())]

    /** Parsea una fecha en uno de los formatos aceptados o un atajo (hoy, ayer). */
    fun parseDate(s: String, today: java.time.LocalDate): java.time.LocalDate? {
        val f = Codec.fold(s)
        // The shortcut words are compared on the folded text, but the date formats below parse the
        // raw input.
        when (f) { "hoy", "today" -> return today; "ayer", "yesterday" -> return today.minusDays(1) }
        // The first format that parses wins, and parse failures are swallowed. "3/4/2024" matches
        // d/M/yyyy as 3 April 2024.
        for (format in DATE_FORMATS) runCatching { return java.time.LocalDate.parse(s, format) }
        return null
    }

    /** Parsea la entrada completa. */
    fun parse(text: String, today: java.time.LocalDate): Parsed {
        val groups = ArrayList<MutableList<Term>>()
        val negated = ArrayList<Term>()
        val from = ArrayList<Term>()
        val to = ArrayList<Term>()
        val subject = ArrayList<Term>()
        val accounts = ArrayList<String>()
        val folders = ArrayList<String>()
        var hasAttachment: Boolean? = null
        var unread: Boolean? = null
        var flagged: Boolean? = null
        var after: java.time.LocalDate? = null
        var before: java.time.LocalDate? = null
        // Un `OR` suelto entre términos une el siguiente al grupo anterior; sin él,
        // cada término arranca su propio bloque (unido a los demás con AND).
        var pendingOr = false

        for (t in tokenize(text)) {
            val textToken = t.key == null && !t.quoted && !t.negated
            // Only a bare, unquoted, uppercase OR counts as an operator. A leading OR with no
            // group before it is dropped, and "or" or "OR" in quotes is searched as text.
            if (textToken && t.value == "OR") { pendingOr = groups.isNotEmpty(); continue }
            // Un `AND` explícito es el implícito entre bloques: se ignora.
            if (textToken && t.value == "AND") continue

            // Aplica los operadores reconocidos.
            val v = t.value.trim()
            // An unknown key, an empty value or an unrecognised keyword yields false, and the
            // token then falls through to free text.
            val handled = when (t.key) {
                "from", "de" -> {
                    // Only a quoted empty value such as from:"" can be empty here, because
                    // tokenize requires a character after the colon.
                    if (t.negated) { if (hasWord(v)) negated += Term(v, t.quoted, "from_text") }
                    else if (v.isNotEmpty()) from += Term(v, t.quoted)
                    v.isNotEmpty()
                }
                "to", "cc", "para" -> {
                    if (t.negated) { if (hasWord(v)) negated += Term(v, t.quoted, "to_text") }
                    else if (v.isNotEmpty()) to += Term(v, t.quoted)
                    v.isNotEmpty()
                }
                "subject", "asunto" -> {
                    val added = v.isNotEmpty()
                    if (t.negated) { if (hasWord(v)) negated += Term(v, t.quoted, "subject") }
                    else if (added) subject += Term(v, t.quoted)
                    added
                }
                "has", "tiene" -> {
                    // A minus on the token inverts the flag, so -has:attachment sets hasAttachment
                    // to false.
                    when (Codec.fold(v)) {
                        "attachment", "attachments", "attach", "file", "files",
                        "adjunto", "adjuntos", "archivo" -> { hasAttachment = !t.negated; true }
                        else -> false
                    }
                }
                "is", "es", "esta" -> {
                    // Dropping hyphens lets "no-leido" match "noleido". For read words the minus
                    // flips the meaning: -is:read sets unread to true.
                    when (Codec.fold(v).replace("-", "")) {
                        "read", "leido" -> { unread = t.negated; true }
                        "leidos" -> { unread = t.negated; true }
                        "unread", "new", "noleido" -> { unread = !t.negated; true }
                        "noleidos" -> { unread = !t.negated; true }
                        "flagged", "starred", "marcado", "destacado" -> { flagged = !t.negated; true }
                        "marcados" -> { flagged = !t.negated; true }
                        else -> false
                    }
                }
                "after", "since", "desde", "despues" -> {
                    // A later after: or since: overwrites an earlier one, and so does on:.
                    parseDate(v, today)?.let { after = it; true } ?: false
                }
                "before", "until", "antes", "hasta" -> {
                    parseDate(v, today)?.let { before = it; true } ?: false
                }
                "on", "date", "el", "fecha" -> {
                    // The date becomes a one-day range. on:2024-05-03 gives after 2024-05-03
                    // (inclusive) and before 2024-05-04 (exclusive).
                    parseDate(v, today)?.let { after = it; before = it.plusDays(1); true } ?: false
                }
                "account", "cuenta" -> { if (v.isNotEmpty() && !t.negated) accounts += v; v.isNotEmpty() }
                "folder", "in", "en", "carpeta" -> { if (v.isNotEmpty() && !t.negated) folders += v; v.isNotEmpty() }
                else -> false
            }
            // Lo no reconocido (palabra suelta, `clave:valor` desconocido) es texto
            // libre: cada término cae en su bloque, o se filtra si lleva `-`.
            if (!handled) pendingOr = addText(negated, pendingOr, groups, if (t.key == null) t else t.copy(value = "${t.key}:${t.value}"))
        }
        return Parsed(groups, negated, from, to, subject, hasAttachment, unread, flagged, after, before, accounts, folders)
    }

    /** ¿Tiene el término al menos una palabra real (letras/dígitos)? */
    private fun hasWord(s: String) = s.any { it.isLetterOrDigit() }

    /** Un término como expresión FTS: frase entrecomillada, con `*` (prefijo) si no es frase. */
    fun ftsPhrase(t: Term): String =
        "\"" + t.text.replace("\"", "\"\"") + "\"" + if (t.phrase) "" else "*"

    /**
     * Expresión MATCH de FTS5 (nunca usuario crudo): los bloques de texto y los
     * términos acotados (`subject:` → subject, `from:` → from_text, `to:` → to_text)
     * se unen con AND; dentro de un bloque los términos van con OR. Cada término =
     * frase entre comillas (negación `-` excluida); los acotados precedidos de su
     * columna. Null si no queda ningún término.
     */
    fun matchExpression(p: Parsed, extraFrom: String?, extraTo: String?): String? {
        val parts = ArrayList<String>()
        // Un bloque de un solo término es su frase; uno de varios va entre
        // paréntesis con OR.
        for (g in p.groups) {
            // For groups [[foo],[bar,baz]] the result is "foo"* AND ("bar"* OR "baz"*).
            parts += if (g.size == 1) ftsPhrase(g[0])
            else g.joinToString(" OR ", prefix = "(", postfix = ")") { ftsPhrase(it) }
        }
        fun cond(c: String, terms: List<Term>) {
            // Terms with no letter or digit are skipped. Each remaining term is written as the
            // FTS5 column filter "column : phrase".
            for (t in terms.filter { hasWord(it.text) }) parts += "$c : ${ftsPhrase(t)}"
        }
        cond("subject", p.subject)
        // extraFrom and extraTo are always prefix matches, because they are built with phrase =
        // false.
        cond("from_text", p.from + listOfNotNull(extraFrom?.let { Term(it, phrase = false) }))
        cond("to_text", p.to + listOfNotNull(extraTo?.let { Term(it, phrase = false) }))
        // Returns null when no group and no column term remains, which is the case for a query
        // made only of negations.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" AND ")
    }

    /**
     * Expresión MATCH de los términos negados con `-`: basta con que aparezcan en
     * cualquier campo para excluir. Null si no hay negados.
     */
    fun negationExpression(p: Parsed): String? {
        if (p.negated.isEmpty()) return null
        // Any one negated term is enough to exclude a message, so the terms are joined with OR.
        // A negated field term (-from:, -to:, -subject:) is matched in its own column only.
        return p.negated.joinToString(" OR ") { t -> t.column?.let { "$it : ${ftsPhrase(t)}" } ?: ftsPhrase(t) }
    }

    /**
     * Añade un término de texto al bloque actual o a la negación. Un `OR`
     * pendiente une el token al último bloque; si no, el token abre un bloque
     * propio. Devuelve el nuevo estado del `OR` pendiente.
     */
    private fun addText(
        negated: ArrayList<Term>,
        pendingOr: Boolean,
        groups: ArrayList<MutableList<Term>>,
        t: Token,
    ): Boolean {
        val term = Term(t.value, t.quoted)
        // Un valor sin ninguna palabra real (p. ej. `"-"`, `""`) no genera término
        // FTS: se descarta.
        if (!hasWord(term.text)) return pendingOr
        // A negated term leaves a pending OR untouched. In "a OR -b c", the term c still joins a's
        // group.
        if (t.negated) { negated += term; return pendingOr }
        if (pendingOr && groups.isNotEmpty()) groups.last() += term
        else groups += mutableListOf(term)
        // Adding a term uses up any pending OR.
        return false
    }
}
