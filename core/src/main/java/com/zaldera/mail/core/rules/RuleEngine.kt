package com.zaldera.mail.core.rules

import com.zaldera.mail.core.classify.BulkSignals
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.FolderRole
import java.time.Duration
import java.time.Instant

/**
 * Pure, allow-list rule evaluation: a rule fires when its conditions HIT and no exception matches,
 * and may carry several actions. No I/O, no clock: every environmental input (my addresses, time)
 * is injected, so behaviour is deterministic and unit-testable.
 */
object RuleEngine {

    /** Headers the bulk field needs captured. */
    private val BULK_HEADERS = setOf("list-unsubscribe", "list-id", "precedence", "auto-submitted", "x-mailer", "feedback-id", "list-post", "x-cron-env", "x-autoreply", "x-autorespond")

    /** Headers the priority field needs captured. */
    private val PRIORITY_HEADERS = setOf("x-priority", "importance", "priority", "x-msmail-priority")

    /** Maximum number of characters of a value that a body or regex test inspects. */
    private const val MAX_BODY = 200_000

    /** Whether [rule] is in force for [account]. Empty [MailRule.accounts] means every account. */
    fun appliesTo(rule: MailRule, account: String): Boolean =
        rule.accounts.isEmpty() || rule.accounts.any { it.equals(account, ignoreCase = true) }

    /** Whether [rule] may run at all: enabled, no [MailRule.problem], and with actions. */
    fun runnable(rule: MailRule): Boolean = rule.enabled && rule.problem == null && rule.actions.isNotEmpty()

    /** Whether [rule] is a cleanup rule: it carries an `age > N days` condition. */
    fun isCleanup(rule: MailRule): Boolean =
        rule.conditions.any { it.field == RuleField.AGE_DAYS && it.op == RuleOp.GREATER }

    /**
     * The engine's input needs for [rules], over their conditions and exceptions: header conditions
     * contribute their name (lowercased), the list-id field pins `list-id`, the bulk field unfolds to
     * its whole header list, the priority field to its variant headers; `body` is true when any
     * condition reads the body, `senderKnown` when any reads the sender-known facet.
     */
    fun needs(rules: Collection<MailRule>): RuleNeeds {
        // Exceptions are evaluated too, so their inputs must be captured as well.
        val all = rules.flatMap { it.conditions + it.exceptions }
        val headers = HashSet<String>()
        for (c in all) when (c.field) {
            // Names are trimmed and lowercased like the lookup in `header`, and blank names are
            // skipped.
            RuleField.HEADER -> c.header?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let(headers::add)
            RuleField.LIST_ID -> headers.add("list-id") // the engine reads the list id from the list-id header
            RuleField.BULK -> headers.addAll(BULK_HEADERS)
            RuleField.PRIORITY -> headers.addAll(PRIORITY_HEADERS)
            else -> {}
        }
        return RuleNeeds(
            headers,
            all.any { it.field == RuleField.BODY },
            all.any { it.field == RuleField.SENDER_KNOWN },
        )
    }

    /**
     * The pattern sources of [rule]'s [RuleOp.MATCHES] conditions and exceptions that fail to
     * compile; empty when all compile.
     */
    fun invalidPatterns(rule: MailRule): List<String> = (rule.conditions + rule.exceptions)
        .filter { it.op == RuleOp.MATCHES }
        .mapNotNull { c -> if (runCatching { Regex(c.value) }.isSuccess) null else c.value }

    /** Does [rule] match [m]? False when it has neither conditions nor exceptions. */
    fun matches(rule: MailRule, m: RuleMessage, env: RuleEnv): Boolean {
        // A rule with only exceptions hits every mail that none of them matches.
        if (rule.conditions.isEmpty() && rule.exceptions.isEmpty()) return false
        val hit = if (rule.conditions.isEmpty()) true
        else if (rule.matchAll) rule.conditions.all { test(it, m, env) }
        else rule.conditions.any { test(it, m, env) }
        return hit && rule.exceptions.none { test(it, m, env) }
    }

    /**
     * Evaluates [m] against [rules] in order for its account.
     *
     * The decision's `matched` carries the runnable rules that apply to the account and match, up to
     * and including the first matching rule with `stop`. Aggregation: the first terminal action wins
     * and later terminal ones are dropped; the first notification action (`no_notify` /
     * `notify_always`) wins; at most one presentation action (`focused` / `other`) is carried, the
     * first one. All other actions merge across matches in walk order, deduplicated.
     */
    fun decide(rules: List<MailRule>, m: RuleMessage, env: RuleEnv): RuleDecision {
        val matched = mutableListOf<MailRule>()
        val actions = mutableListOf<RuleAction>()
        var terminal = false
        var notifyDecided = false
        for (rule in rules) {
            if (!runnable(rule) || !appliesTo(rule, m.account) || !matches(rule, m, env)) continue
            matched.add(rule)
            // Branch order matters. A later notification or presentation action lands on the
            // `Unit` branch and is dropped instead of reaching the generic merge below.
            for (a in rule.actions) when {
                // Later terminal actions are dropped, but the rest of that rule's actions still
                // merge.
                a.terminal -> if (!terminal) { actions.add(a); terminal = true }
                (a.type == RuleActionType.NO_NOTIFY || a.type == RuleActionType.NOTIFY_ALWAYS) && !notifyDecided -> { actions.add(a); notifyDecided = true }
                (a.type == RuleActionType.FOCUSED || a.type == RuleActionType.OTHER) &&
                    actions.none { it.type == RuleActionType.FOCUSED || it.type == RuleActionType.OTHER } -> actions.add(a)
                (a.type == RuleActionType.NO_NOTIFY || a.type == RuleActionType.NOTIFY_ALWAYS ||
                    a.type == RuleActionType.FOCUSED || a.type == RuleActionType.OTHER) -> Unit
                // Equal actions from several rules are kept once, in first-seen order.
                !actions.contains(a) -> actions.add(a)
            }
            // The stopping rule's own actions have already merged.
            if (rule.stop) break // halt further evaluation
        }
        // A terminal action drops any presentation action.
        if (terminal) actions.removeAll { it.type == RuleActionType.FOCUSED || it.type == RuleActionType.OTHER }
        return if (matched.isEmpty()) RuleDecision.NONE else RuleDecision(matched, actions)
    }

    /**
     * Snooze wake time for a duration spec: `"Nd"` = N days ahead at the [RuleEnv.morning] time;
     * `"Nh"` = N hours from [RuleEnv.now]. Null when unrecognised or `N` outside `1..365`.
     */
    fun snoozeUntil(spec: String?, env: RuleEnv): Instant? {
        val s = spec?.trim()?.lowercase() ?: return null
        // An empty spec leaves nothing to parse and returns null here, so `last()` below never
        // sees an empty string. Zero, negative and values over 365 are rejected: `"0h"`, `"-2h"`
        // and `"400d"` all give null.
        val n = s.dropLast(1).toLongOrNull()?.takeIf { it in 1..365 } ?: return null
        // Days count calendar dates in `env.zone`, not 24-hour blocks. At 22:00 on Monday, `"1d"`
        // wakes on Tuesday at the morning time, only hours later.
        return when (s.last()) {
            'd' -> env.now.atZone(env.zone).toLocalDate().plusDays(n)
                .atTime(env.morning).atZone(env.zone).toInstant()
            'h' -> env.now.plus(Duration.ofHours(n))
            else -> null
        }
    }

    /**
     * Tests one condition against [m]. Text conditions over a header evaluate as any-instance
     * (any value of the header matches). Bulk mail with no captured headers is decided `false`
     * before the yes/no op applies. [RuleOp.MATCHES] treats an uncompilable pattern as no match.
     */
    @Suppress("CyclomaticComplexMethod") // exhaustive per-field dispatch
    internal fun test(c: RuleCondition, m: RuleMessage, env: RuleEnv): Boolean {
        val s = m.summary
        return when (c.field) {
            RuleField.HEADER -> text(c, header(m, c.header ?: ""))
            RuleField.LIST_ID -> text(c, header(m, "list-id"))
            // Only the first value of each header feeds the bulk check. Without a snapshot this is
            // false, so `no` bulk holds for every such mail.
            RuleField.BULK -> negatable(c, m.headers?.let { h -> BulkSignals.isBulk(h.mapValues { it.value.firstOrNull().orEmpty() }) } == true)
            RuleField.PRIORITY -> equality(c, priority(m) == c.value.trim().lowercase())
            RuleField.FROM -> addresses(c, listOf(s.from))
            RuleField.TO -> addresses(c, s.to)
            RuleField.CC -> addresses(c, s.cc)
            RuleField.ANY_RECIPIENT -> addresses(c, s.to + s.cc)
            RuleField.SUBJECT -> text(c, listOf(s.subject))
            // Without a body, the preview is tested in its place.
            RuleField.BODY -> text(c, listOf((m.body ?: s.preview).take(MAX_BODY)))
            // An unknown facet counts as not known, so a `no` condition matches it.
            RuleField.SENDER_KNOWN -> negatable(c, m.senderKnown == true) // no facet known ⇒ false
            // The email is lowercased before lookup, so `env.myAddresses` must hold lowercase
            // entries.
            RuleField.FROM_ME -> negatable(c, env.myAddresses.contains(s.from.email.lowercase()))
            RuleField.HAS_ATTACHMENT -> negatable(c, s.hasAttachments)
            RuleField.SIZE -> number(c, s.size)
            // `toDays` truncates, so 47 hours reads as 1. A future date gives a negative age.
            RuleField.AGE_DAYS -> number(c, Duration.between(s.date, env.now).toDays())
            RuleField.ACCOUNT -> equality(c, m.account.equals(c.value.trim(), ignoreCase = true))
            // `"INBOX"` also matches the folder whose role is inbox, whatever its path.
            RuleField.FOLDER -> equality(c, samePath(m.folderPath, c.value) || (c.value.equals("INBOX", ignoreCase = true) && m.folderRole == FolderRole.INBOX))
        }
    }

    /** Resolves the yes / `no` pair of a boolean-ish field ([truth] is "does the mail have it"). */
    private fun negatable(c: RuleCondition, truth: Boolean): Boolean = when (c.op) {
        RuleOp.NO -> !truth
        else -> truth
    }

    /** Resolves `is` / `is_not` equality ([eq] is "the mail's value equals C"). */
    private fun equality(c: RuleCondition, eq: Boolean): Boolean = if (c.op == RuleOp.IS_NOT) !eq else eq

    /** Numeric comparison of the mail's [actual] value to C (`greater`/`less`/`is`/`is_not`). */
    private fun number(c: RuleCondition, actual: Long): Boolean {
        // An unparseable value makes every op false, `is_not` included.
        val v = c.value.trim().toLongOrNull() ?: return false
        return when (c.op) {
            RuleOp.GREATER -> actual > v
            RuleOp.LESS -> actual < v
            RuleOp.IS -> actual == v
            RuleOp.IS_NOT -> actual != v
            else -> false
        }
    }

    /** Address field: each op is tested over the candidate set (which includes the display name). */
    private fun addresses(c: RuleCondition, list: List<Address>): Boolean {
        // The display name and the full form are tested too, so `is` can match on the name alone.
        val candidates = list.flatMap { listOfNotNull(it.email, it.name?.takeIf(String::isNotBlank), it.toString()) }
        return when (c.op) {
            // The negation applies to the whole set. `is_not` holds only when no email, name or
            // full form of any address equals the needle, and it holds for an empty list such as
            // no Cc.
            RuleOp.IS_NOT, RuleOp.NOT_CONTAINS -> !positive(c.copy(op = if (c.op == RuleOp.IS_NOT) RuleOp.IS else RuleOp.CONTAINS), candidates)
            else -> positive(c, candidates)
        }
    }

    /** Text field: `is_not`/`not_contains` negate their positive op over the value set. */
    private fun text(c: RuleCondition, values: List<String>): Boolean = when (c.op) {
        // With no values (the header is absent), `is_not` and `not_contains` are true.
        RuleOp.IS_NOT -> !positive(c.copy(op = RuleOp.IS), values)
        RuleOp.NOT_CONTAINS -> !positive(c.copy(op = RuleOp.CONTAINS), values)
        else -> positive(c, values)
    }

    /**
     * The positive sense of an op over [values]. `HAS_ANY` probes with [RuleCondition.values], or
     * [RuleCondition.value] when that is empty; with no non-blank probes it is false.
     */
    private fun positive(c: RuleCondition, values: List<String>): Boolean {
        val needle = c.value.trim()
        return when (c.op) {
            RuleOp.IS -> values.any { it.trim().equals(needle, ignoreCase = true) }
            // `"".contains("")` is true for any value, so an empty needle would match everything.
            // `is` has no such guard and matches a blank value.
            RuleOp.CONTAINS -> needle.isNotEmpty() && values.any { it.contains(needle, ignoreCase = true) }
            RuleOp.STARTS_WITH -> needle.isNotEmpty() && values.any { it.trim().startsWith(needle, ignoreCase = true) }
            RuleOp.ENDS_WITH -> needle.isNotEmpty() && values.any { it.trim().endsWith(needle, ignoreCase = true) }
            RuleOp.HAS_ANY -> {
                val probes = c.values.ifEmpty { listOf(c.value) }.map { it.trim() }.filter { it.isNotEmpty() }
                probes.isNotEmpty() && values.any { v -> probes.any { v.contains(it, ignoreCase = true) } }
            }
            RuleOp.MATCHES -> {
                // The pattern is compiled on every test. One that fails to compile never matches.
                val re = runCatching { Regex(c.value, RegexOption.IGNORE_CASE) }.getOrNull() ?: return false
                values.any { re.containsMatchIn(it.take(MAX_BODY)) }
            }
            else -> false // an op that does not apply to this field's shape
        }
    }

    /** All values of header [name] on [m]'s captured snapshot (empty when absent or not captured). */
    private fun header(m: RuleMessage, name: String): List<String> =
        m.headers?.get(name.trim().lowercase()).orEmpty()

    /**
     * The message priority from [m]'s captured snapshot: `"high"`, `"low"` or `"normal"`. `X-Priority`
     * (1/2 ⇒ high, 3 ⇒ normal, 4/5 ⇒ low) takes precedence; otherwise `Importance` / `Priority` /
     * `X-MSMail-Priority`. A mail that captured none of them reads `"normal"`.
     */
    internal fun priority(m: RuleMessage): String {
        val h = m.headers ?: return "normal"
        // Only the first character counts, so `"2 (High)"` reads 2 ⇒ high. A blank or non-digit
        // value falls through to the other headers.
        h["x-priority"]?.firstOrNull()?.trim()?.firstOrNull()?.digitToIntOrNull()?.let { n ->
            return if (n <= 2) "high" else if (n >= 4) "low" else "normal"
        }
        // An `importance` key with an empty value list ends the chain here. `priority` is not
        // consulted, and the mail reads `"normal"`.
        val v = (h["importance"] ?: h["priority"] ?: h["x-msmail-priority"])?.firstOrNull()
        if (v != null) {
            val lv = v.trim().lowercase()
            return when {
                lv.startsWith("high") || lv == "urgent" -> "high"
                lv.startsWith("low") || lv == "non-urgent" -> "low"
                else -> "normal"
            }
        }
        return "normal"
    }

    /**
     * Whether two IMAP paths name the same folder (case-insensitive, `.` and `\` read as `/`,
     * leading and trailing separators ignored).
     */
    fun samePath(a: String, b: String): Boolean = normPath(a) == normPath(b)

    /**
     * `"INBOX.Sent"`, `"inbox\Sent"` and `"/inbox/sent/"` all normalise to `"inbox/sent"`.
     */
    fun normPath(p: String): String = p.trim().replace('.', '/').replace('\\', '/').trim('/').lowercase()
}
