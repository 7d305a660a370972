package com.zaldera.mail.core.classify

import com.zaldera.mail.core.model.ReceiptKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import java.util.regex.Pattern

/**
 * The multi-language receipt vocabulary, loaded from the bundled
 * receipt-patterns.json and compiled case-insensitively.
 */
object TextPatterns {

    /**
     * True when the subject or the text start matches the confirmation
     * list, or matches the code list and also carries a code-like
     * number.
     */
    fun isAccessCode(subject: String, textStart: String = ""): Boolean =
        listOf(subject, textStart).any { t ->
            t.isNotBlank() && (lists.confirm.matcher(t).find() ||
                lists.code.matcher(t).find() && DIGITS.containsMatchIn(t))
        }

    /**
     * Subject matches the auto-reply list.
     */
    fun isAutoReplySubject(subject: String): Boolean =
        subject.isNotBlank() && lists.autoReply.matcher(subject).find()

    /**
     * The address's local part (before '@') fully matches the
     * transactional-local pattern.
     */
    fun isTransactionalLocal(email: String): Boolean =
        lists.local.matcher(email.substringBefore('@')).matches()

    /**
     * First kind, in list order, whose pattern finds a match.
     */
    fun kindOf(text: String): ReceiptKind? {
        if (text.isBlank()) return null
        // Order is SECURITY, SHIPPING, BOOKING, BILL, BANK, ORDER; text matching both SECURITY and
        // ORDER patterns yields SECURITY.
        return lists.kinds.entries.firstOrNull { it.value.matcher(text).find() }?.key
    }

    fun hasNumber(text: String): Boolean = DIGITS.containsMatchIn(text)

    /**
     * So "482 913" and "AB-123456" count, while "2024", "12.50" and "3.1415" do not; the prefix
     * must be uppercase.
     */
    private val DIGITS = Regex(
        // A 3+3 digit group, or 4–8 digits, each with an optional short
        // letter prefix; digits touching other numbers (decimals, dates)
        // don't count, and a bare 19xx/20xx year is excluded.
        "(?<!\\d)(?<!\\d[.,:/])(?:[A-Z]{1,3}-)?\\d{3}[ -]\\d{3}(?!\\d|[.,:/]\\d)" +
            "|(?<!\\d)(?<!\\d[.,:/-])" +
            "(?!(?:19|20)\\d\\d(?!\\d))(?:[A-Z]{1,3}-)?\\d{4,8}" +
            "(?!\\d|[.,:/]\\d)",
    )

    private class Lists(
        val kinds: Map<ReceiptKind, Pattern>,
        val code: Pattern,
        val confirm: Pattern,
        val autoReply: Pattern,
        val local: Pattern,
    )

    /**
     * Loaded once, on first use.
     */
    private val lists: Lists by lazy { load() }

    /**
     * Joins the parts as alternatives, case-insensitive. Where the
     * runtime rejects UNICODE_CHARACTER_CLASS the pattern compiles
     * without it.
     */
    private fun compile(parts: List<String>): Pattern {
        // Wrapping each part keeps its own alternatives inside it: "a|b" and "c" join as
        // "(?:a|b)|(?:c)".
        val src = parts.joinToString("|") { "(?:$it)" }
        val flags = Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        return try {
            // Without this flag \w, \b and similar classes fall back to ASCII, so non-Latin words
            // may match less.
            Pattern.compile(src, flags or Pattern.UNICODE_CHARACTER_CLASS)
        } catch (e: IllegalArgumentException) {
            Pattern.compile(src, flags)
        }
    }

    private fun load(): Lists {
        // A missing resource throws here, so the failure surfaces in whichever public call first
        // reads lists.
        val text = TextPatterns::class.java
            .getResourceAsStream("/com/zaldera/mail/core/classify/receipt-patterns.json")!!
            .use { String(it.readBytes(), Charsets.UTF_8) }
        // A missing or non-array key fails the whole load; no list is optional.
        val root = Json.parseToJsonElement(text) as JsonObject
        fun list(k: String) = (root[k] as JsonArray).map { it.jsonPrimitive.content }
        return Lists(
            kinds = linkedMapOf(
                ReceiptKind.SECURITY to compile(list("SECURITY")),
                ReceiptKind.SHIPPING to compile(list("SHIPPING")),
                ReceiptKind.BOOKING to compile(list("BOOKING")),
                ReceiptKind.BILL to compile(list("BILL")),
                ReceiptKind.BANK to compile(list("BANK")),
                ReceiptKind.ORDER to compile(list("ORDER")),
            ),
            code = compile(list("CODE")),
            confirm = compile(list("CONFIRM")),
            autoReply = compile(list("AUTOREPLY")),
            local = Pattern.compile((root["TRANSACTIONAL_LOCAL"] as JsonPrimitive).content, Pattern.CASE_INSENSITIVE),
        )
    }
}
