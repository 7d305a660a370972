package com.zaldera.mail.core.pro

import com.zaldera.mail.core.model.Address
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale

/**
 * Template-field engine. Placeholders are `{key}`; `{{` is an escaped literal `{`. A `{...}` that
 * is not a known field (an autoresponder's own `{braces}` in the subject/body) is left literal.
 *
 * A field whose source value is missing resolves to a [Segment.Question] for the user to fill;
 * there are no `UNKNOWN` shortcodes.
 */
object TemplateFields {

    /** Field vocabulary. */
    val KNOWN: List<String> = listOf(
        "first_name", "last_name", "name", "email",
        "my_name", "my_first_name", "my_email",
        "date", "date+1d", "weekday+1", "time", "subject",
    )

    /** A parsed piece of the template source. */
    sealed interface Token {
        data class Literal(val text: String) : Token
        data class Placeholder(val key: String) : Token
    }

    /**
     * The result of resolving one placeholder. [Field] holds a resolved value; [Question] asks for a
     * value that is missing or for a `?freeform` answer.
     */
    sealed interface Segment {
        data class Text(val text: String) : Segment
        data class Field(val key: String, val value: String) : Segment
        data class Question(val label: String) : Segment
    }

    /** Resolution context, caller-injected so everything is deterministic and testable. */
    data class Context(
        val recipient: Address?,
        val myName: String?,
        val myEmail: String?,
        /** Subject drives `{subject}`. */
        val subject: String?,
        val today: LocalDate,
        val now: LocalTime,
        val locale: Locale = Locale.getDefault(),
        /** Working days for `weekday+N`; defaults to Monday to Friday. */
        val workingDays: Set<DayOfWeek> =
            DayOfWeek.entries.filter { it != DayOfWeek.SATURDAY && it != DayOfWeek.SUNDAY }.toSet(),
        /** Question label for a missing field; defaults to the key itself. */
        val label: (String) -> String = { it },
    )

    /**
     * Alternation order matters: `{{` is tried first, so it always becomes a literal `{`. A key is
     * 1 to 80 characters with no braces, angle brackets or newline. A longer or multi-line `{...}`
     * stays plain text, and a lone `}` is never special.
     */
    private val PLACEHOLDER = Regex("\\{\\{|\\{([^{}<>\\n]{1,80})}")

    /** Is [key] a known field or a `?freeform` ask? */
    fun isField(key: String): Boolean {
        val k = key.lowercase()
        // The `?` test uses the raw key and needs a character after it, so a bare `{?}` stays
        // literal.
        return (key.startsWith("?") && key.length > 1) || k in KNOWN ||
            DATE_OFFSET.matches(k) || WEEKDAY_OFFSET.matches(k)
    }

    /** Split [text] into literal and placeholder tokens, leaving autoresponder `{junk}` literal. */
    fun tokenize(text: String): List<Token> {
        val out = mutableListOf<Token>()
        val buf = StringBuilder()
        var i = 0
        for (m in PLACEHOLDER.findAll(text)) {
            buf.append(text, i, m.range.first)
            // Everything between the previous match and this one has just been copied into buf, so
            // i now marks the next unread character.
            i = m.range.last + 1
            if (m.value == "{{") {
                buf.append('{')
                continue
            }
            // Trimming lets `{ name }` count as a field. The Placeholder keeps the trimmed key.
            val key = m.groupValues[1].trim()
            if (isField(key)) {
                if (buf.isNotEmpty()) {
                    out += Token.Literal(buf.toString())
                    buf.setLength(0)
                }
                out += Token.Placeholder(key)
            } else buf.append(m.value)
        }
        buf.append(text, i, text.length)
        if (buf.isNotEmpty()) out += Token.Literal(buf.toString())
        return out
    }

    /** Resolve one placeholder key against [ctx]. */
    fun resolve(key: String, ctx: Context): Segment {
        if (key.startsWith("?")) {
            // A `?freeform` key always becomes a question whatever the context holds, so `{?
            // Budget }` asks "Budget".
            return Segment.Question(key.substring(1).trim())
        }
        val k = key.lowercase()
        val r = ctx.recipient
        // Blank values count as missing, so whitespace never fills a field; it becomes a question
        // instead.
        fun askUnless(v: String?): Segment = if (v.isNullOrBlank()) resolveAsk(ctx, k) else Segment.Field(k, v)
        return when {
            k == "first_name" -> askUnless(r?.let(::firstName))
            k == "last_name" -> askUnless(r?.let(::lastName))
            k == "name" -> askUnless(r?.name?.takeIf { it.isNotBlank() && !it.contains('@') }?.let(::normalizeName))
            k == "email" -> askUnless(r?.email)
            k == "my_name" -> askUnless(ctx.myName)
            // If personParts rejects the sender's name, the first word of myName is used, so "ACME
            // Support" gives "ACME".
            k == "my_first_name" -> askUnless(ctx.myName?.let { firstName(Address(email = ctx.myEmail ?: "", name = it)) ?: it.trim().substringBefore(' ') })
            k == "my_email" -> askUnless(ctx.myEmail)
            k == "date" -> Segment.Field(k, formatDate(ctx.today, ctx.locale))
            k == "time" -> Segment.Field(
                k,
                java.time.format.DateTimeFormatter.ofLocalizedTime(java.time.format.FormatStyle.SHORT)
                    .withLocale(ctx.locale).format(ctx.now),
            )
            k == "subject" -> askUnless(ctx.subject?.let(::baseSubject))
            DATE_OFFSET.matches(k) -> {
                // One to three digits keeps toLong in range, and matches() has already passed, so
                // `!!` cannot throw.
                val n = DATE_OFFSET.matchEntire(k)!!.groupValues[1].toLong()
                Segment.Field(k, formatDate(ctx.today.plusDays(n), ctx.locale))
            }
            WEEKDAY_OFFSET.matches(k) -> {
                val n = WEEKDAY_OFFSET.matchEntire(k)!!.groupValues[1].toInt()
                Segment.Field(k, formatWeekday(addWorkingDays(ctx.today, n, ctx.workingDays), ctx.locale))
            }
            else -> Segment.Text("{$key}")
        }
    }

    /** Render [text] into resolved segments; adjacent literals are coalesced. */
    fun render(text: String, ctx: Context): List<Segment> {
        val out = mutableListOf<Segment>()
        fun add(s: Segment) {
            val last = out.lastOrNull()
            // Only Text segments are merged; each Field and Question stays separate.
            if (s is Segment.Text && last is Segment.Text) out[out.lastIndex] = Segment.Text(last.text + s.text) else out += s
        }
        for (t in tokenize(text)) {
            add(
                when (t) {
                    is Token.Literal -> Segment.Text(t.text)
                    is Token.Placeholder -> resolve(t.key, ctx)
                },
            )
        }
        return out
    }

    /**
     * Structure-preserving render: resolves placeholders in [html] **without** touching its markup.
     * Tokenization runs only on HTML *text* between tags — a tag/attribute (e.g. `href="https://x/y"`)
     * is never scanned, so a URL that contains `…/{x}`-shaped text inside an attribute is safe.
     */
    fun renderHtml(html: String, ctx: Context, replace: (Segment) -> String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < html.length) {
            val lt = html.indexOf('<', i)
            val textEnd = if (lt < 0) html.length else lt
            if (textEnd > i) {
                val raw = html.substring(i, textEnd)
                for (t in tokenize(raw)) when (t) {
                    is Token.Literal -> sb.append(t.text)
                    is Token.Placeholder -> sb.append(replace(resolve(unescape(t.key), ctx)))
                }
            }
            if (lt < 0) break
            val gt = html.indexOf('>', lt)
            if (gt < 0) {
                // A `<` with no closing `>` is copied as-is, and placeholders after it are not
                // resolved.
                sb.append(html, lt, html.length)
                break
            }
            sb.append(html, lt, gt + 1) // tag verbatim
            i = gt + 1
        }
        return sb.toString()
    }

    /** Distinct question labels in an HTML body, in order of first use. */
    fun questions(html: String, ctx: Context): List<String> {
        val out = mutableListOf<String>()
        // The replacement text is thrown away; this pass only collects labels, and distinct()
        // keeps the first occurrence order.
        renderHtml(html, ctx) { if (it is Segment.Question) out += it.label; "" }
        return out.distinct()
    }

    /** A greeting-safe given name for [a], or null when there isn't one. */
    fun firstName(a: Address): String? = personParts(a)?.first

    /** A greeting-safe surname for [a], or null when there isn't one. */
    fun lastName(a: Address): String? = personParts(a)?.second

    /**
     * The given + family name from a recipient address, or null when the displayed "name" isn't a
     * plausible personal name (empty, an address, company/role words, digits or symbols). Handles
     * `Family, Given, More…` by taking the given name right after the **first** comma (so trailing
     * middle names are ignored); without a comma, more than four words are rejected.
     */
    private fun personParts(a: Address): Pair<String, String?>? {
        val raw = a.name?.trim()?.trim('"', '\'')?.takeIf { it.isNotBlank() && !it.contains('@') } ?: return null
        val (givenRaw, familyRaw) = if (',' in raw) {
            val family = raw.substringBefore(',').trim()
            // "Doe, John Paul" gives given "John" and family "Doe".
            val given = raw.substringAfter(',').trim().split(Regex("\\s+")).firstOrNull().orEmpty()
            given to family
        } else {
            val words = raw.split(Regex("\\s+"))
            if (words.size > 4) return null
            // Without a comma the last word is the family name: "Mary Ann Dyke" gives Mary and
            // Dyke.
            words.first() to words.drop(1).lastOrNull()
        }
        // Every word is checked, middle names included; one company word, digit or symbol rejects
        // the whole name.
        val tokens = raw.replace(",", " ").split(Regex("\\s+")).filter { it.isNotBlank() }
        val nonName = tokens.any { t ->
            t.lowercase() in COMPANY_WORDS || t.any { it.isDigit() || it in "&·|/@()[]" }
        }
        if (nonName || !looksLikeName(givenRaw)) return null
        // A family name that fails looksLikeName becomes null, while the given name is still
        // returned.
        return normalizeName(givenRaw) to familyRaw?.takeIf(::looksLikeName)?.let(::normalizeName)
    }

    private val COMPANY_WORDS = setOf(
        "ltd", "limited", "inc", "llc", "gmbh", "sl", "s.l.", "sa", "s.a.", "co", "co.", "company",
        "team", "support", "info", "accountants", "association", "airways", "bank",
        "services", "service", "department", "noreply", "no-reply", "admin", "sales",
        "office", "group", "news", "newsletter", "the", "and", "de", "del",
    )

    private fun looksLikeName(w: String): Boolean {
        if (w.count { it.isLetter() } < 2) return false
        if (w.any { !it.isLetter() && it != '-' && it != '\'' && it != '.' }) return false
        // A name needs at least two letters, may also contain only `-`, `'` and `.`, and must not
        // start lowercase.
        return !w.first().isLowerCase()
    }

    /**
     * An all-caps name longer than two characters is title-cased word by word (`BRENDAN` →
     * `Brendan`); any other name is returned unchanged.
     */
    private fun normalizeName(s: String): String {
        // Any lowercase letter leaves the name as typed. Only word starts are capitalised, so
        // "O'NEIL" becomes "O'neil".
        if (s.length <= 2 || s.any { it.isLetter() && !it.isUpperCase() }) return s
        return s.lowercase().split(' ').joinToString(" ") { w ->
            if (w.isEmpty()) w else w[0].titlecase() + w.substring(1)
        }
    }

    /** Deterministic, locale-correct long date. */
    fun formatDate(d: LocalDate, locale: Locale): String =
        java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.LONG).withLocale(locale).format(d)

    /** Deterministic, locale-correct full date, including the weekday. */
    fun formatWeekday(d: LocalDate, locale: Locale): String =
        java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.FULL).withLocale(locale).format(d)

    /** Advance [n] *working* days (`+N` forward, `-N` backward) from [from], skipping non-working days. */
    fun addWorkingDays(from: LocalDate, n: Int, working: Set<DayOfWeek>): LocalDate {
        // An empty working set would loop forever, so it falls back to calendar days. With n == 0
        // the start date is returned even when it is not a working day.
        if (working.isEmpty() || n == 0) return from.plusDays(n.toLong())
        var d = from
        var left = kotlin.math.abs(n)
        val step = if (n > 0) 1L else -1L
        while (left > 0) {
            // The start day is never counted: Friday +1 with the default set is Monday.
            d = d.plusDays(step)
            if (d.dayOfWeek in working) left--
        }
        return d
    }

    /**
     * Strip reply/forward prefixes (`Re:`, `Aw:`, `Fwd:`, … incl. numbered forms like `Re[2]:`)
     * so a leading `Re:` can't repeat across a forward chain.
     */
    fun baseSubject(s: String): String {
        // The trailing `+` removes stacked prefixes in one pass: "Re: Fwd: Re[2]: Hi" becomes
        // "Hi".
        val reprefix = Regex(
            "^\\s*((re|aw|sv|vs|antw|odp|res|rif|ynt|fwd?|rv|wg|tr|enc|i|doorst)(\\[\\d+])?\\s*:\\s*)+",
            RegexOption.IGNORE_CASE,
        )
        return s.replace(reprefix, "").trim()
    }

    /** Undo the common HTML entities so an escaped placeholder key (`&#39;`) is matched as its char. */
    private fun unescape(s: String): String =
        s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")

    /** Escape text for safe HTML-body substitution; names may contain `&` or quotes. */
    fun escapeHtml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** An `ask` question labelled via [Context.label]; no `UNKNOWN` ever. */
    private fun resolveAsk(ctx: Context, k: String): Segment.Question = Segment.Question(ctx.label(k))

    /**
     * The sign is required and at most three digits are allowed, so `date1d` and `date+1000d` are
     * not fields.
     */
    private val DATE_OFFSET = Regex("date([+-]\\d{1,3})d")
    private val WEEKDAY_OFFSET = Regex("weekday([+-]\\d{1,3})")
}
