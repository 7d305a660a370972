package com.zaldera.mail.core.classify

import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.Tray

/**
 * Assigns a tray to a message from the sender and headers, refined by the
 * structured-data and body-text signals when the bodies are given.
 */
object TrayClassifier {

    // a total label followed by an amount with a currency; group 1 is the amount
    private val TOTAL = Regex(
        """(?i)\b(?:total|importe total|gesamt(?:betrag)?|montant total|totale|valor total|""" +
            """totaal|suma|razem|summa|i alt|итого|toplam|合計|합계|总计|總計|tổng cộng|कुल)\b""" +
            """[^\n\d£$€¥₹]{0,24}""" +
            """((?:[£\$€¥₹]|EUR|USD|GBP)\s?\d[\d.,\s]{0,12}\d|""" +
            """\d[\d.,\s]{0,12}\d\s?(?:[£\$€¥₹]|EUR|USD|GBP|zł|kr|lei|₽|TL))"""
    )

    // marketing local-parts, which do not count as automated senders
    private val MARKETING_LOCAL =
        """^(news|newsletters?|marketing|mailing|digest|updates?|offers?|promos?|promotions?|deals|hello|info)([-_.+].*)?$""".toRegex()

    /**
     * Checks run in a fixed order and the first match wins: own reply, structured data, receipt
     * pattern or code, machine, bulk, known correspondent, automated sender, then person.
     */
    fun classify(
        fromEmail: String,
        subject: String,
        headers: Map<String, String>,
        knownCorrespondent: Boolean,
        repliesToOwnMessage: Boolean,
        // Both may be absent; supplying them lets the structured-data and
        // body-text signals refine the result.
        bodyHtml: String? = null,
        bodyText: String? = null,
    ): TrayResult {
        val addr = fromEmail.trim().lowercase()

        val machine = BulkSignals.isMachineGenerated(headers, addr, subject)

        // A reply to your own message goes to Important unless it was sent by a machine.
        if (repliesToOwnMessage && !machine) return TrayResult(Tray.IMPORTANT, why = listOf(TrayReason.REPLY_TO_YOU))

        val bulk = BulkSignals.isBulk(headers)
        // A marketing local part such as "news-team" cancels the automated-sender signal, but a
        // transactional local part restores it.
        val automated = (BulkSignals.isAutomatedSender(addr) &&
            !MARKETING_LOCAL.matches(addr.substringBefore('@'))) ||
            TextPatterns.isTransactionalLocal(addr)

        // Structured data beats guesswork
        val structured = bodyHtml?.let { StructuredData.find(it) }
        // Patterns and codes see only the first 600 characters, while totals are read from the
        // whole body.
        val text = bodyText?.take(600).orEmpty()
        if (structured != null) {
            // This returns before the known-correspondent check, so structured data puts even a
            // known sender's mail in receipts.
            return TrayResult(
                Tray.RECEIPTS, structured.kind,
                listOfNotNull(
                    TrayReason.AUTOMATED_SENDER.takeIf { automated },
                    TrayReason.STRUCTURED,
                ),
                structured.amount ?: bodyText?.let { totalLine(it) },
            )
        }

        // subject alone, or body text from automated or machine senders
        val patternKind = TextPatterns.kindOf(subject)
            ?: TextPatterns.kindOf(text)?.takeIf { automated || machine }
        val isCode = TextPatterns.isAccessCode(subject, text)
        // Bulk headers count as a receipt signal only when the subject also passes hasNumber.
        val bulkOk = bulk && TextPatterns.hasNumber(subject)
        val structuralSignal = automated || machine || bulkOk
        // without a structural signal, only an access code from someone unknown counts as a receipt
        val isReceipt = (patternKind != null || isCode) && (structuralSignal || (isCode && !knownCorrespondent))

        if (isReceipt) {
            // An access code wins over a pattern kind; without a code, isReceipt only holds when
            // patternKind is set.
            val kind = if (isCode) ReceiptKind.SECURITY else patternKind!!
            val reason = listOfNotNull(
                when {
                    automated -> TrayReason.AUTOMATED_SENDER
                    machine -> TrayReason.MACHINE
                    bulkOk -> TrayReason.BULK
                    else -> null
                },
                if (isCode) TrayReason.CODE else TrayReason.PATTERN,
            )
            // For example, a body line "Total: $12.50" gives the amount "$12.50".
            return TrayResult(
                Tray.RECEIPTS, kind, reason,
                // amounts only mean something on a purchase record
                if (kind == ReceiptKind.ORDER || kind == ReceiptKind.BILL) totalLine(bodyText) else null,
            )
        }

        // machine-generated mail without a receipt pattern still goes to receipts
        if (machine) return TrayResult(Tray.RECEIPTS, ReceiptKind.OTHER, why = listOf(TrayReason.MACHINE))

        // Mailing lists and bulk newsletters
        if (bulk) return TrayResult(Tray.UPDATES, why = listOf(TrayReason.BULK))

        // Known correspondents come after the machine and bulk checks, so their newsletters still
        // go to Updates.
        if (knownCorrespondent) return TrayResult(Tray.IMPORTANT, why = listOf(TrayReason.KNOWN))

        if (automated) return TrayResult(Tray.RECEIPTS, patternKind ?: ReceiptKind.OTHER, why = listOf(TrayReason.AUTOMATED_SENDER))
        // Reached only for automated addresses with a marketing local part.
        if (BulkSignals.isAutomatedSender(addr)) return TrayResult(Tray.UPDATES, why = listOf(TrayReason.BULK))

        return TrayResult(Tray.IMPORTANT, why = listOf(TrayReason.PERSON))
    }

    fun kindFor(subject: String, bodyText: String?): ReceiptKind {
        val text = bodyText?.take(600).orEmpty()
        return if (TextPatterns.isAccessCode(subject, text)) ReceiptKind.SECURITY
        else TextPatterns.kindOf(subject) ?: ReceiptKind.OTHER
    }

    /** Tags to spaces or newlines, a few entities to characters, runs of spaces and tabs collapsed. */
    fun htmlText(html: String): String =
        html.replace(TAGS) { m ->
            // line breaks and closing block tags become newlines, other tags spaces
            if (m.value.startsWith("<br", true) || m.groups[2] != null) "\n" else " "
        }
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&pound;", "£")
            .replace("&euro;", "€")
            .replace(Regex("[ \\t]+"), " ")

    /**
     * The script, style and head alternative comes first, so those elements are dropped with their
     * contents as one space.
     */
    private val TAGS = Regex("""(?is)<(script|style|head)[^>]*>.*?</\1>|<br\s*/?>|</(p|div|tr|li|h\d)>|<[^>]+>""")

    /**
     * The amount after the first total label in the text, trimmed and with
     * whitespace runs collapsed to single spaces.
     */
    fun totalLine(text: String?): String? =
        TOTAL.find(text ?: return null)?.groupValues?.get(1)?.trim()
            ?.replace(Regex("\\s+"), " ")
}
