package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.api.CorrespondentLookup
import com.zaldera.mail.core.api.InboxProStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.TrayChoice
import com.zaldera.mail.core.classify.BulkSignals
import com.zaldera.mail.core.classify.SenderBook
import com.zaldera.mail.core.classify.TextPatterns
import com.zaldera.mail.core.classify.TrayReason
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.Tray

/**
 * Backfill the tray ONLY for messages that have never been classified (`tray_why = NULL`).
 * The pure function [refine] holds the classification rules.
 */
object TrayBackfill {

    /**
     * Classify every inbox message whose `tray_why` is still NULL, in bounded batches; no-op once
     * caught up. Returns how many rows were classified.
     */
    suspend fun run(
        store: InboxProStore,
        writer: MailStoreWriter,
        lookup: CorrespondentLookup,
        book: SenderBook? = null,
        batch: Int = 2000,
    ): Int {
        var total = 0
        // The loop ends only if the update removes these rows from the results of
        // `inboxWithoutTrayWhy`. Otherwise the same batch would come back every time.
        while (true) {
            val rows = store.inboxWithoutTrayWhy(batch)
            if (rows.isEmpty()) return total
            // Addresses are lowercased and deduplicated, so each correspondent is looked up once
            // per batch. The lookup at the update uses the same lowercase key.
            val emails = rows.map { it.from.email.lowercase() }.distinct()
            // A failed lookup counts as an unknown correspondent.
            val known = emails.associateWith {
                runCatching { lookup.isKnownCorrespondent(it) }.getOrDefault(false)
            }
            val byId = rows.associateBy { it.id }
            writer.updateMessages(byId.keys) { m ->
                // The sender's manual classification in [book], if any, is passed on as the correction.
                refine(m, known[m.from.email.lowercase()] == true, book?.trayFor(m.from.email)?.second)
            }
            total += rows.size
            // A short batch means nothing is left, so this returns without one more empty query.
            if (rows.size < batch) return total
        }
    }

    /**
     * Refine one message's tray from [m]'s own fields (tab, subject, preview).
     * [corrected] is the user's choice for the sender, if any: IMPORTANT, UPDATES and
     * RECEIPTS win outright; OTHER still goes through the heuristics.
     */
    fun refine(m: MessageSummary, knownCorrespondent: Boolean, corrected: TrayChoice?): MessageSummary {
        val fromEmail = m.from.email.lowercase()
        // Persist WHY as ordered reason codes alongside the tray.
        val reasonCodes: List<TrayReason>
        val newTray: Tray
        val newKind: ReceiptKind?

        when (corrected) {
            // Explicit user fix wins outright.
            TrayChoice.IMPORTANT -> { reasonCodes = listOf(TrayReason.USER); newTray = Tray.IMPORTANT; newKind = null }
            // A user-chosen receipt always gets a kind, falling back to OTHER.
            TrayChoice.RECEIPTS -> { reasonCodes = listOf(TrayReason.USER); newTray = Tray.RECEIPTS; newKind = TextPatterns.kindOf(m.subject) ?: ReceiptKind.OTHER }
            TrayChoice.UPDATES -> { reasonCodes = listOf(TrayReason.USER); newTray = Tray.UPDATES; newKind = null }
            else -> {
                val machine = BulkSignals.isMachineGenerated(emptyMap(), fromEmail, m.subject)
                // A correction of OTHER fails the `corrected == null` test, so the sender goes
                // through the receipt heuristics even on a non-OTHER tab.
                if (m.tab != InboxTab.OTHER && corrected == null && !machine) {
                    reasonCodes = listOf(if (knownCorrespondent) TrayReason.KNOWN else TrayReason.DEFAULT)
                    newTray = Tray.IMPORTANT; newKind = null
                } else {
                    val auto = BulkSignals.isAutomatedSender(fromEmail) || TextPatterns.isTransactionalLocal(fromEmail)
                    // A time-sensitive code is security, never a scannable receipt.
                    val code = TextPatterns.isAccessCode(m.subject, m.preview)
                    val kind = if (code) ReceiptKind.SECURITY else TextPatterns.kindOf(m.subject)
                    // A numbered subject with a known kind counts as a receipt even from a sender
                    // that looks human.
                    if (kind != null && (auto || machine || TextPatterns.hasNumber(m.subject))) {
                        // Order: the sender signal (automated before machine) comes first, then
                        // CODE or PATTERN. The list is never empty.
                        reasonCodes = listOfNotNull(if (auto) TrayReason.AUTOMATED_SENDER else if (machine) TrayReason.MACHINE else null, if (code) TrayReason.CODE else TrayReason.PATTERN)
                        newTray = Tray.RECEIPTS; newKind = kind
                    } else if (machine) {
                        // Machine-generated content without a recognised receipt kind.
                        reasonCodes = listOf(TrayReason.MACHINE)
                        newTray = Tray.RECEIPTS; newKind = ReceiptKind.OTHER
                    } else {
                        // USER is recorded only when the user chose OTHER. Otherwise the message
                        // lands here as BULK.
                        reasonCodes = listOf(if (corrected == TrayChoice.OTHER) TrayReason.USER else TrayReason.BULK)
                        newTray = Tray.UPDATES; newKind = null
                    }
                }
            }
        }
        return m.copy(tray = newTray, trayKind = newKind, trayWhy = TrayReason.encode(reasonCodes))
    }
}
