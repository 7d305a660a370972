package com.zaldera.mail.store

/**
 * Extracts highlight ranges from plain-text bodies.
 *
 * Words are folded with [Codec.fold] before they are compared.
 */
object Highlighter {

    private val WORD = Regex("[\\p{L}\\p{N}]+")

    /**
     * Each case-folded term becomes one needle per word. Prefix matching is
     * only allowed on the LAST word, and only for non-phrase terms.
     */
    data class Needle(val word: String, val prefix: Boolean)

    fun terms(terms: List<SearchSyntax.Term>): List<Needle> =
        terms.flatMap { t ->
            val words = WORD.findAll(Codec.fold(t.text)).map { it.value }.toList()
            words.mapIndexed { i, w ->
                Needle(w, prefix = !t.phrase && i == words.lastIndex)
            }
        }.distinct()

    private fun hits(text: String, needles: List<Needle>): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        WORD.findAll(text).forEach { m ->
            val f = Codec.fold(m.value)
            // A prefix needle matches any folded word starting with it; other needles need an
            // exact match.
            if (needles.any { n -> if (n.prefix) f.startsWith(n.word) else f == n.word }) {
                ranges.add(m.range)
            }
        }
        return ranges
    }

    /**
     * A marked excerpt around the first hit: ~[words] words preferring body
     * over subject as the hit source. Marks are 0x01/0x02; collapsed whitespace.
     */
    fun snippet(needles: List<Needle>, body: String, subject: String, words: Int = 16): String? {
        if (needles.isEmpty()) return null
        // Body wins over subject; with no hit in either, there is no snippet.
        val text = listOf(body, subject)
            .firstOrNull { hits(it, needles).isNotEmpty() } ?: return null

        val all = WORD.findAll(text).map { it.range }.toList()
        val marks = hits(text, needles)
        // marks is non-empty because text was chosen for having a hit.
        val firstHit = all.indexOfFirst { it.first == marks.first().first }.coerceAtLeast(0)
        val from = (firstHit - words / 4).coerceAtLeast(0)
        // With words = 16 and the first hit at word 10, from = 6 and to = 21, capped at the last
        // word.
        val to = (from + words).coerceAtMost(all.size) - 1
        val start = all[from].first
        val end = all[to].last + 1

        val sb = StringBuilder()
        if (from > 0) sb.append('…')
        var pos = start
        for (r in marks) {
            // Hits outside the window are left unmarked.
            if (r.first < start || r.last >= end) continue
            sb.append(text, pos, r.first).append('\u0001')
                .append(text, r.first, r.last + 1).append('\u0002')
            pos = r.last + 1
        }
        sb.append(text, pos, end)
        if (to < all.size - 1) sb.append('…')
        // Whitespace is collapsed after marking, so the marks never split a whitespace run.
        return sb.toString().replace(Regex("\\s+"), " ").trim()
    }
}
