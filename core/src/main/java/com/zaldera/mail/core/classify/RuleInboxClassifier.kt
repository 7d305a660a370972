package com.zaldera.mail.core.classify

import com.zaldera.mail.core.api.Classification
import com.zaldera.mail.core.api.ClassificationInput
import com.zaldera.mail.core.api.InboxClassifier
import com.zaldera.mail.core.api.ScreenDecision
import com.zaldera.mail.core.api.SenderBookStore
import com.zaldera.mail.core.api.SenderEntry
import com.zaldera.mail.core.api.SenderRule
import com.zaldera.mail.core.api.TrayChoice
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.ScreenMark
import com.zaldera.mail.core.model.Tray
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Default [InboxClassifier]: tabs and [TrayClassifier] trays, with the correction
 * store layered over both. Synchronous [classify].
 */
class RuleInboxClassifier private constructor(
    private val persistence: SenderBookStore,
    initial: List<SenderEntry>,
) : InboxClassifier {

    /** Loads the correction store, then builds over it. */
    companion object {
        /**
         * The book is loaded before construction, so classify never runs against an unloaded
         * store.
         */
        suspend fun create(persistence: SenderBookStore): RuleInboxClassifier =
            RuleInboxClassifier(persistence, persistence.loadBook().orEmpty())

        /** Normalizes a user-supplied pattern to the store's key space. */
        fun normalizePattern(p: String): String = SenderBook.normalize(p)

        /**
         * Only sender entries with a tray become rules. Screen-only entries and list entries have
         * none. Updates, Receipts and Other corrections all map to the Other tab.
         */
        private fun rulesOf(entries: List<SenderEntry>) =
            entries
                .filter { it.tray != null && !it.pattern.startsWith("list:") }
                .map {
                    SenderRule(
                        it.pattern,
                        if (it.tray == TrayChoice.IMPORTANT) InboxTab.FOCUSED else InboxTab.OTHER,
                    )
                }
    }

    /** The in-memory store. Every mutation goes through [mutex] so stamp
     * assignment and write-through stay atomic. */
    val book = SenderBook(initial)
    private val mutex = Mutex()
    private val rules = MutableStateFlow(rulesOf(initial))

    override val userRules: StateFlow<List<SenderRule>> = rules.asStateFlow()

    /**
     * The screen's policy. Null = feature off: every classify yields [ScreenMark.NONE].
     */
    @Volatile private var screening: ScreeningConfig? = null
    fun setScreening(config: ScreeningConfig?) { screening = config }

    /** This device's name, stamped on local edits as [SenderEntry.decidedBy]. */
    @Volatile private var device: String? = null
    fun setDevice(name: String?) { device = name }

    /** Fired after a local change (edits and seeding) is persisted; never on
     * [mergeRemote]. */
    @Volatile private var onLocalChange: (() -> Unit)? = null
    fun setOnLocalChange(listener: (() -> Unit)?) { onLocalChange = listener }

    override fun classify(input: ClassificationInput): Classification {
        // This is the same trim-and-lowercase as the defaults of trayOf and screen, so both paths
        // look up the same key.
        val email = input.from.email.trim().lowercase()
        val base = baseTab(input, email)
        val listId = input.headers["list-id"]
        val tray = trayOf(input, email, listId)
        return Classification(
            tab = base.first,
            reason = base.second,
            tray = tray.tray,
            trayKind = tray.kind,
            trayWhy = TrayReason.withList(TrayReason.encode(tray.why), SenderBook.listKey(listId)),
            amount = tray.amount,
            screen = screen(input, email, listId),
        )
    }

    /** Corrections (exact sender, then list) override derivation; absent ones fall
     * back to [TrayClassifier]. */
    fun trayOf(
        input: ClassificationInput,
        email: String = input.from.email.trim().lowercase(),
        listId: String? = input.headers["list-id"],
    ): TrayResult {
        val corrected = book.trayFor(email, listId)?.second
        return when (corrected) {
            TrayChoice.IMPORTANT ->
                TrayResult(Tray.IMPORTANT, why = listOf(TrayReason.USER))
            TrayChoice.UPDATES ->
                TrayResult(Tray.UPDATES, why = listOf(TrayReason.USER))
            TrayChoice.RECEIPTS ->
                TrayResult(
                    Tray.RECEIPTS,
                    TrayClassifier.kindFor(input.subject, input.bodyText),
                    listOf(TrayReason.USER),
                )
            else -> {
                val r = TrayClassifier.classify(
                    email, input.subject, input.headers, input.knownCorrespondent,
                    input.repliesToOwnMessage, input.bodyHtml, input.bodyText,
                )
                // A "not important" correction also demotes an Important verdict.
                if (corrected == TrayChoice.OTHER && r.tray == Tray.IMPORTANT) {
                    TrayResult(Tray.UPDATES, why = listOf(TrayReason.USER))
                } else r
            }
        }
    }

    /** A user rule first, then header and sender signals. */
    private fun baseTab(input: ClassificationInput, email: String): Pair<InboxTab, Classification.Reason> {
        ruleFor(email)?.let { return it.tab to Classification.Reason.USER_RULE }
        // Order matters. Machine-generated mail goes to Other even when it replies to you. A reply
        // stays Focused even with bulk headers. Bulk headers outrank a known correspondent.
        return when {
            BulkSignals.isMachineGenerated(input.headers, email, input.subject) ->
                InboxTab.OTHER to Classification.Reason.AUTOMATED
            input.repliesToOwnMessage -> InboxTab.FOCUSED to Classification.Reason.REPLY_TO_YOU
            BulkSignals.isBulk(input.headers) -> InboxTab.OTHER to Classification.Reason.BULK_HEADERS
            input.knownCorrespondent -> InboxTab.FOCUSED to Classification.Reason.KNOWN_CORRESPONDENT
            BulkSignals.isAutomatedSender(email) -> InboxTab.OTHER to Classification.Reason.NO_REPLY_SENDER
            else -> InboxTab.FOCUSED to Classification.Reason.DEFAULT
        }
    }

    /**
     * Screens the sender against the policy: a recorded decision wins; otherwise
     * replies, written-to senders (when [ScreeningConfig.letInWritten] is on), own
     * addresses and let-in domains pass, access-code mail passes when
     * [ScreeningConfig.letInCodes] is on, and everything else is held.
     * Null [screening] = no screen.
     */
    fun screen(
        input: ClassificationInput,
        email: String = input.from.email.trim().lowercase(),
        listId: String? = input.headers["list-id"],
    ): ScreenMark {
        // The volatile policy is read once, so one call never mixes two policies set concurrently.
        val cfg = screening ?: return ScreenMark.NONE
        // Mail dated before the policy's start is never screened.
        if (input.date != null && input.date.toEpochMilli() < cfg.since) return ScreenMark.NONE
        val decision = book.screenFor(email, listId, input.accountEmail)?.second
        return when {
            // A recorded decision is checked before replies, so a blocked sender stays out even
            // when replying.
            decision == ScreenDecision.APPROVED -> ScreenMark.NONE
            decision == ScreenDecision.BLOCKED -> ScreenMark.OUT
            input.repliesToOwnMessage -> ScreenMark.NONE
            cfg.letInWritten && input.knownCorrespondent -> ScreenMark.NONE
            // The sender is lowercased, so only lowercase entries in ownAddresses can match.
            email in cfg.ownAddresses -> ScreenMark.NONE
            // A let-in domain, or any subdomain of one, passes.
            email.substringAfter('@', "")
                .let { d -> d.isNotEmpty() && cfg.letInDomains.any { d == it || d.endsWith(".$it") } } ->
                ScreenMark.NONE
            // Access-code mail passes only when the policy lets codes in.
            TextPatterns.isAccessCode(input.subject, input.bodyText?.take(600) ?: "") ->
                if (cfg.letInCodes) ScreenMark.PASSED else ScreenMark.HELD
            else -> ScreenMark.HELD
        }
    }

    /**
     * Late promotions from the fetched body: structured receipt data, a missing
     * receipt total, and access codes in held mail. Returns null when nothing
     * changes.
     */
    override fun refine(summary: MessageSummary, body: MessageBody): MessageSummary? {
        // Plain text is preferred; HTML is reduced to text only when there is no plain part.
        val text = body.plain ?: body.html?.let(TrayClassifier::htmlText)
        var out = summary
        // User corrections are never overridden by structured data.
        val user = TrayReason.USER in TrayReason.decode(summary.trayWhy)
        val structured = body.html?.let(StructuredData::find)
        if (structured != null && !user) {
            // Structured data marks the mail as a receipt.
            val amount = structured.amount ?: TrayClassifier.totalLine(text)
            // DEFAULT and PERSON reasons give way to STRUCTURED, and the list key from the old
            // trayWhy is kept.
            out = out.copy(
                tray = Tray.RECEIPTS,
                trayKind = structured.kind,
                trayWhy = TrayReason.withList(
                    TrayReason.encode(
                        (TrayReason.decode(out.trayWhy) - TrayReason.DEFAULT - TrayReason.PERSON +
                            TrayReason.STRUCTURED).distinct()
                    ),
                    TrayReason.listOf(out.trayWhy),
                ),
                trayAmount = amount,
            )
        } else if (
            out.tray == Tray.RECEIPTS && out.trayAmount == null &&
            (out.trayKind == ReceiptKind.ORDER || out.trayKind == ReceiptKind.BILL)
        ) {
            // Orders and bills without a total get one from the text.
            val amount = TrayClassifier.totalLine(text)
            if (amount != null) out = out.copy(trayAmount = amount)
        }
        // This reads the current policy, not the one at classify time. Only HELD mail is lifted,
        // never OUT.
        if (out.screen == ScreenMark.HELD && screening?.letInCodes == true) {
            // Held mail whose body shows an access code passes late.
            if (TextPatterns.isAccessCode(summary.subject, text?.take(600) ?: "")) {
                out = out.copy(
                    // A correction keeps its tray; only the mark lifts.
                    tray = if (user) out.tray else Tray.RECEIPTS,
                    trayKind = if (user) out.trayKind else ReceiptKind.SECURITY,
                    screen = ScreenMark.PASSED,
                )
            }
        }
        // Structural equality with the input decides "no change", which yields null.
        return out.takeUnless { it == summary }
    }

    /** The concrete rule for [email]'s entry, for the rule editor. */
    fun ruleFor(email: String): SenderRule? {
        val (e, tray) = book.trayFor(email) ?: return null
        // List corrections have no per-sender rule.
        if (e.pattern.startsWith("list:")) return null
        return SenderRule(e.pattern, if (tray == TrayChoice.IMPORTANT) InboxTab.FOCUSED else InboxTab.OTHER)
    }

    /** A tab rule, stored as a tray correction: Focused is Important; Other keeps an
     * existing Updates or Receipts correction and otherwise becomes Other. */
    override suspend fun setRule(rule: SenderRule) {
        val p = normalizePattern(rule.pattern)
        // For example, a Receipts correction with tab Other stays Receipts. An Important
        // correction with tab Other becomes Other.
        val cur = book.entry(p)?.tray
        val choice = if (rule.tab == InboxTab.FOCUSED) TrayChoice.IMPORTANT
            else if (cur != TrayChoice.UPDATES && cur != TrayChoice.RECEIPTS) TrayChoice.OTHER
            else cur
        setTray(p, choice)
    }

    /**
     * Only the tray is cleared; any screen decision on the pattern stays.
     */
    override suspend fun removeRule(pattern: String) = setTray(normalizePattern(pattern), null)

    /** An explicit tray correction; null clears it. */
    suspend fun setTray(pattern: String, tray: TrayChoice?) =
        edit(pattern) { it.copy(tray = tray) }

    /** Sets or clears a screen decision, optionally for one account. */
    suspend fun setScreen(pattern: String, decision: ScreenDecision?, account: String? = null) =
        edit(pattern) {
            // The account is cleared along with the decision.
            it.copy(screen = decision, screenAccount = if (decision == null) null else account?.lowercase())
        }

    /** [now], or one past [p]'s current stamp when that is later, so stamps strictly increase. */
    private fun stampAfter(p: String, now: Long): Long = maxOf(now, (book.entry(p)?.decidedAt ?: 0L) + 1)

    /** Approves every given sender that has no screen decision yet, persisted as
     * one batch stamped from the wall clock, past each sender's current stamp.
     * Returns the count. Senders already
     * decided are skipped, so a block is never overwritten. */
    suspend fun seedApproved(patterns: Collection<String>): Int {
        val added = mutex.withLock {
            val now = System.currentTimeMillis()
            // Normalizing before distinct collapses two spellings of one pattern into a single
            // entry.
            val fresh = patterns.map { SenderBook.normalize(it) }.distinct()
                .filter { book.entry(it)?.screen == null }
            fresh.map { p ->
                book.entry(p).let { it ?: SenderEntry(pattern = p, decidedAt = now) }
                    .copy(
                        screen = ScreenDecision.APPROVED, screenAccount = null,
                        decidedAt = stampAfter(p, now), decidedBy = device,
                    )
            }.also { entries ->
                if (entries.isNotEmpty()) {
                    // Storage is written before the book and rules, so a failed write leaves
                    // memory unchanged.
                    persistence.putEntries(entries)
                    book.put(entries)
                    rules.value = rulesOf(book.entries.value)
                }
            }
        }.size
        // The callback runs after the lock is released, and only when something was stored.
        if (added > 0) onLocalChange?.invoke()
        return added
    }

    /**
     * Apply one edit: the stamp goes past the pattern's current one, and the
     * persistence commit happens inside the same lock — the book never gets ahead
     * of storage.
     */
    private suspend fun edit(pattern: String, change: (SenderEntry) -> SenderEntry) {
        // The locked block yields whether an entry was written. The callback then fires outside
        // the lock.
        let {
            mutex.withLock {
                val p = SenderBook.normalize(pattern)
                // Stamps strictly increase per pattern even if the clock steps back or two edits
                // land in one millisecond. For example, a current stamp of 1000 with the clock at
                // 990 gives 1001.
                val stamp = stampAfter(p, System.currentTimeMillis())
                // An empty entry the book doesn't hold yet is not written.
                (book.entry(p) ?: SenderEntry(pattern = p, decidedAt = stamp)).let(change)
                    .copy(pattern = p, decidedAt = stamp, decidedBy = device)
                    .takeIf { !it.isEmpty() || book.entry(p) != null }
                    ?.also { e ->
                        persistence.putEntries(listOf(e))
                        // The book is updated only after persistence succeeds, keeping it behind
                        // storage.
                        book.put(listOf(e))
                        rules.value = rulesOf(book.entries.value)
                    } != null
            }
        }.also { if (it) onLocalChange?.invoke() }
    }

    /**
     * Folds remote entries into the book. Returns the entries that changed;
     * nothing is stored when none did.
     */
    suspend fun mergeRemote(remote: List<SenderEntry>): List<SenderEntry> = mutex.withLock {
        // This snapshot is taken before merging, so new and changed entries both differ from it.
        val before = book.entries.value.associateBy { it.pattern }
        val merged = SenderBook.merge(book.entries.value, remote)
        merged.filter { before[it.pattern] != it }.also { applied ->
            if (applied.isNotEmpty()) {
                // Only the changed entries are persisted, but the book takes the full merged list.
                persistence.putEntries(applied)
                book.replace(merged)
                rules.value = rulesOf(merged)
            }
        }
    }
}
