package com.zaldera.mail.core.rules

import java.net.URLDecoder

/**
 * Best-effort import of Thunderbird/Betterbird ``msgFilterRules.dat``. A rule that can't be fully
 * represented is still imported, with the part that couldn't be translated listed in its notes,
 * so the user finishes it by hand rather than importing nothing.
 */
object ThunderbirdFilters {

    /** One section's raw fields, before translation to the picture's vocabulary. */
    data class RawFilter(
        val name: String,
        val enabled: Boolean,
        val type: Int,
        /** action → optional value (action verb, then its value line if any). */
        val actions: List<Pair<String, String?>>,
        val condition: String,
    )

    /** Splits the file into sections and reads the lines this importer cares about. */
    fun parse(text: String): List<RawFilter> {
        val out = mutableListOf<RawFilter>()
        var name: String? = null
        var enabled = true
        var type = 0x11
        var actions = mutableListOf<Pair<String, String?>>()
        var condition = ""

        fun flush() {
            // Lines before the first "name" line have no section to belong to and are discarded
            // here.
            name?.let { out += RawFilter(it, enabled, type, actions, condition) }
            // Actions gets a new list rather than being cleared, because the list just emitted is
            // still held by that RawFilter.
            name = null; enabled = true; type = 0x11; actions = mutableListOf(); condition = ""
        }

        for (line in text.lineSequence()) {
            val eq = line.indexOf('=')
            // Skips lines with no '=' and lines whose key would be empty.
            if (eq <= 0) continue
            val key = line.substring(0, eq).trim()
            val value = unquote(line.substring(eq + 1).trim())
            when (key) {
                "name" -> { flush(); name = value }
                "enabled" -> enabled = value == "yes"
                "type" -> type = value.toIntOrNull() ?: 0x11
                "action" -> actions.add(value to null)
                "actionValue" -> if (actions.isNotEmpty()) {
                    val last = actions.last()
                    // An actionValue fills in the most recent action. One that comes before any
                    // action is ignored.
                    actions[actions.size - 1] = last.first to value
                }
                "condition" -> condition = value
            }
        }
        flush()
        return out
    }

    private fun unquote(v: String): String {
        // The length check keeps a lone `"` from being read as an empty quoted string.
        if (v.length >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            val sb = StringBuilder()
            var i = 1
            while (i < v.length - 1) {
                val c = v[i]
                // A backslash just before the closing quote has nothing to escape and is kept
                // literally.
                if (c == '\\' && i + 1 < v.length - 1) { sb.append(v[i + 1]); i += 2 } else { sb.append(c); i++ }
            }
            return sb.toString()
        }
        return v
    }

    /** A condition term: [and] AND/OR, a [field] (the custom-header form keeps its ``"quotes"``),
     *  an [op] and a [value] (untrimmed). */
    data class Term(val and: Boolean, val field: String, val op: String, val value: String)

    /** Parses `AND (subject,contains,[Foo])OR (tag,isnt,$label1)` into terms. Thunderbird writes
     *  `ALL` for an unconditional filter — an empty list here, handled by the caller. */
    fun parseCondition(cond: String): List<Term> {
        val out = mutableListOf<Term>()
        val s = cond.trim()
        if (s.equals("ALL", ignoreCase = true)) return out

        var i = 0
        while (i < s.length) {
            // skip whitespace
            while (i < s.length && s[i].isWhitespace()) i++
            if (i >= s.length) break
            val and: Boolean
            when {
                // A term with no AND/OR prefix counts as AND.
                s.startsWith("AND", i, ignoreCase = true) -> { and = true; i += 3 }
                s.startsWith("OR", i, ignoreCase = true) -> { and = false; i += 2 }
                else -> and = true
            }
            // Anything other than '(' here ends parsing, and the rest of the condition is ignored.
            while (i < s.length && s[i].isWhitespace()) i++
            if (i >= s.length || s[i] != '(') break
            // term body up to the closing ')' outside quotes; a backslash escapes the next character,
            // and only the first two commas split, so a comma in the VALUE survives.
            i++
            val parts = mutableListOf<String>()
            val cur = StringBuilder()
            var inQuote = false
            while (i < s.length) {
                val c = s[i]
                // An escaped quote is taken literally and does not open or close a quoted run.
                if (c == '\\' && i + 1 < s.length) { cur.append(s[i + 1]); i += 2; continue }
                if (c == '"') { inQuote = !inQuote; if (parts.isEmpty()) cur.append(c) }
                else if (c == ',' && !inQuote && parts.size < 2) { parts.add(cur.toString()); cur.clear() }
                else if (c == ')' && !inQuote) { i++; break }
                else cur.append(c)
                i++
            }
            parts.add(cur.toString())
            // A body that doesn't split into exactly three parts is dropped without appearing in
            // the untranslated list. The value keeps its spaces.
            if (parts.size == 3) out.add(Term(and, parts[0].trim(), parts[1].trim(), parts[2]))
        }
        return out
    }

    /** folder URI (`imap://user@host/dir%2Ffile.msf` or `none://…`) → the folder path. */
    fun folderFromUri(uri: String): String {
        // With no "://" the whole URI is used as it is.
        val afterScheme = uri.substringAfter("://", uri)
        // Drops the authority (`user@host`) up to the first '/'. With no '/' the path is empty.
        val path = afterScheme.substringAfter('/', "")
        // URLDecoder turns '+' into a space, so a literal '+' is escaped first and survives as
        // '+'. For example "dir%2Ffile.msf" becomes "dir/file.msf" and "a+b" stays "a+b". A
        // malformed escape makes decode throw, and the undecoded path is kept.
        return runCatching { URLDecoder.decode(path.replace("+", "%2B"), "UTF-8") }.getOrDefault(path)
    }

    /** Thunderbird's built-in tag keywords map to their display names. */
    fun tagName(keyword: String): String = when (keyword.lowercase()) {
        "\$label1" -> "Important"
        "\$label2" -> "Work"
        "\$label3" -> "Personal"
        "\$label4" -> "To Do"
        "\$label5" -> "Later"
        else -> keyword
    }

    data class Translated(val rule: MailRule, val untranslated: List<String>)

    /**
     * Translates one raw section into a [MailRule]. A condition term or action without an
     * equivalent is dropped and listed in [Translated.untranslated]; the rule is then marked
     * [RuleProblem.IMPORTED_PARTIAL], as it is when it ends up with no conditions or no actions.
     */
    fun translate(
        f: RawFilter,
        account: String,
        id: String,
        /** URI → folder path. */
        folderPath: (String) -> String = ::folderFromUri,
    ): Translated {
        val untranslated = mutableListOf<String>()
        val conditions = mutableListOf<RuleCondition>()

        val terms = parseCondition(f.condition)
        for (t in terms) {
            val c = condition(t)
            if (c == null) untranslated.add("(${t.field} ${t.op} ${t.value})") else conditions.add(c)
        }

        val rawActions = mutableListOf<RuleAction>()
        var stop = false
        for ((action, value) in f.actions) {
            when (action) {
                "Move to folder" -> {
                    // A move or copy with no value line is dropped without a note. The rule is
                    // still marked partial if it leaves no actions.
                    val p = value?.let(folderPath)
                    if (p != null) rawActions.add(RuleAction(RuleActionType.MOVE, account, p))
                }
                "Copy to folder" -> {
                    val p = value?.let(folderPath)
                    if (p != null) rawActions.add(RuleAction(RuleActionType.COPY, account, p))
                }
                "Delete" -> rawActions.add(RuleAction(RuleActionType.DELETE))
                "Mark read" -> rawActions.add(RuleAction(RuleActionType.MARK_READ))
                "Mark flagged" -> rawActions.add(RuleAction(RuleActionType.FLAG))
                "AddTag" -> value?.let { rawActions.add(RuleAction(RuleActionType.CATEGORY, null, null, tagName(it))) }
                "Stop execution" -> stop = true
                else -> untranslated.add(value?.takeIf { it.isNotBlank() }?.let { "$action $it" } ?: action)
            }
        }

        // An unconditional (`ALL`) filter gets a match-everything term so its actions have
        // something to hang off.
        if (terms.isEmpty() && f.condition.trim().equals("ALL", true)) {
            // No message has a negative size, so SIZE > -1 matches every message. The value is
            // already in bytes and skips the KB conversion.
            conditions.add(RuleCondition(RuleField.SIZE, RuleOp.GREATER, "-1"))
        }

        return Translated(
            MailRule(
                id = id,
                name = f.name,
                enabled = f.enabled,
                accounts = listOf(account.lowercase()),
                matchAll = terms.firstOrNull()?.and ?: true,
                conditions = conditions,
                actions = rawActions,
                stop = stop,
                problem = if (untranslated.isNotEmpty() || rawActions.isEmpty() || conditions.isEmpty()) {
                    // This also covers rules whose only actions were dropped silently, and rules
                    // whose terms were all lost.
                    RuleProblem.IMPORTED_PARTIAL
                } else null,
                note = untranslated.takeIf { it.isNotEmpty() }?.joinToString(", "),
            ),
            untranslated,
        )
    }

    private fun condition(t: Term): RuleCondition? {
        // Operators are matched case-insensitively.
        val op = when (t.op.lowercase()) {
            "is" -> RuleOp.IS
            "isn't" -> RuleOp.IS_NOT
            "contains" -> RuleOp.CONTAINS
            "doesn't contain" -> RuleOp.NOT_CONTAINS
            "begins with" -> RuleOp.STARTS_WITH
            "ends with" -> RuleOp.ENDS_WITH
            "regex", "matches" -> RuleOp.MATCHES
            "is greater than" -> RuleOp.GREATER
            "is less than" -> RuleOp.LESS
            "is in ab" -> RuleOp.YES
            "isn't in ab" -> RuleOp.NO
            else -> return null // any other operator has no equivalent
        }
        val field = t.field.trim('"')
        val value = t.value
        return when {
            // address-book operators only apply to the sender
            op == RuleOp.YES || op == RuleOp.NO -> {
                // These conditions carry no value. Address-book terms on any other field are
                // untranslated.
                if (field.lowercase() !in setOf("from", "sender")) null
                else RuleCondition(RuleField.SENDER_KNOWN, op)
            }
            // bare lowercase names are Thunderbird's own vocabulary
            field.lowercase() == "from" -> RuleCondition(RuleField.FROM, op, value)
            field.lowercase() == "subject" -> RuleCondition(RuleField.SUBJECT, op, value)
            field.lowercase() == "body" -> RuleCondition(RuleField.BODY, op, value)
            field.lowercase() == "to" -> RuleCondition(RuleField.TO, op, value)
            field.lowercase() == "cc" -> RuleCondition(RuleField.CC, op, value)
            field.lowercase() in setOf("to or cc", "all addresses") -> RuleCondition(RuleField.ANY_RECIPIENT, op, value)
            field.lowercase() == "size" -> {
                // Thunderbird stores size in KB; ours is bytes.
                val n = value.trim().toLongOrNull()
                if (n != null && (op == RuleOp.GREATER || op == RuleOp.LESS))
                    // KB to bytes, e.g. 50 becomes 51200. A non-numeric size, or an operator other
                    // than greater/less, has no equivalent.
                    RuleCondition(RuleField.SIZE, op, (n * 1024).toString())
                else null
            }
            field.lowercase() == "age in days" -> {
                if (op == RuleOp.GREATER || op == RuleOp.LESS) RuleCondition(RuleField.AGE_DAYS, op, value.trim())
                else null
            }
            field.lowercase() == "priority" -> {
                if (op == RuleOp.IS || op == RuleOp.IS_NOT) RuleCondition(RuleField.PRIORITY, op, priority(value))
                else null
            }
            field.lowercase() == "has attachment status" -> {
                // Thunderbird literally writes the word "true" here — not a boolean value.
                when (op) {
                    // Only the exact word "true" means "has attachment". Any other value is read
                    // as its negation.
                    RuleOp.IS -> RuleCondition(RuleField.HAS_ATTACHMENT, if (value.trim() == "true") RuleOp.YES else RuleOp.NO)
                    RuleOp.IS_NOT -> RuleCondition(RuleField.HAS_ATTACHMENT, if (value.trim() == "true") RuleOp.NO else RuleOp.YES)
                    else -> null
                }
            }
            // tags, status, date, junk fields and custom terms — no equivalent kept
            field.lowercase() in setOf(
                "junk score origin", "custom", "status", "junk status", "junk percent", "tag", "date", "attachment status",
            ) -> null
            // a header the user quoted (`"List-Id"`), or a bare header name containing '-'
            t.field.startsWith("\"") || field.contains('-') -> RuleCondition(RuleField.HEADER, op, value, header = field)
            else -> null
        }
    }

    /**
     * Any unrecognised priority, including empty, maps to "normal".
     */
    private fun priority(v: String): String = when (v.trim().lowercase()) {
        "lowest", "low" -> "low"
        "high", "highest" -> "high"
        else -> "normal"
    }
}
