/*
 * Sorts incoming mail into the focused or other tab, first by the user's sender rules and then by
 * a fixed order of header and sender checks. The rules live in a state flow seeded from the store
 * by create. classify and ruleFor read a snapshot of that flow without locking. setRule and
 * removeRule take a mutex, write to the store first and only then update the flow.
 */
package com.zaldera.mail.core.classify

import com.zaldera.mail.core.api.Classification
import com.zaldera.mail.core.api.ClassificationInput
import com.zaldera.mail.core.api.InboxClassifier
import com.zaldera.mail.core.api.SenderRule
import com.zaldera.mail.core.model.InboxTab

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [InboxClassifier] whose [setRule]/[removeRule] changes are written through to [persistence] and
 * then take effect immediately (reactive [userRules]).
 */
class RuleInboxClassifier private constructor(
    private val persistence: SenderRuleStore,
    initial: List<SenderRule>,
) : InboxClassifier {

    private val rules = MutableStateFlow(initial)
    /**
     * Serializes rule writes so the store and the in-memory list change in the same order.
     */
    private val mutex = Mutex()

    override val userRules: StateFlow<List<SenderRule>> = rules.asStateFlow()

    override fun classify(input: ClassificationInput): Classification {
        val sender = input.from.email.trim().lowercase()
        // A user rule takes priority over every automatic signal below.
        ruleFor(sender)?.let { return Classification(it.tab, Classification.Reason.USER_RULE) }
        // The order of checks decides ties: a reply from a machine-generated sender lands in
        // OTHER, but a reply carrying bulk headers stays FOCUSED.
        if (BulkSignals.isMachineGenerated(input.headers, sender, input.subject)) {
            return Classification(InboxTab.OTHER, Classification.Reason.AUTOMATED)
        }
        if (input.repliesToOwnMessage) {
            return Classification(InboxTab.FOCUSED, Classification.Reason.REPLY_TO_YOU)
        }
        if (BulkSignals.isBulk(input.headers)) {
            return Classification(InboxTab.OTHER, Classification.Reason.BULK_HEADERS)
        }
        if (input.knownCorrespondent) {
            return Classification(InboxTab.FOCUSED, Classification.Reason.KNOWN_CORRESPONDENT)
        }
        if (BulkSignals.isAutomatedSender(sender)) {
            return Classification(InboxTab.OTHER, Classification.Reason.NO_REPLY_SENDER)
        }
        return Classification(InboxTab.FOCUSED, Classification.Reason.DEFAULT)
    }

    /** Most-specific matching rule for [email]: exact address, then walk its domain labels. */
    fun ruleFor(email: String): SenderRule? {
        // This does not trim, unlike classify, which trims before calling it.
        val sender = email.lowercase()
        // One snapshot keeps a concurrent update from mixing two rule lists during the walk.
        val snapshot = rules.value
        snapshot.firstOrNull { it.pattern == sender }?.let { return it }
        var domain = sender.substringAfter('@', "")
        while (domain.isNotEmpty()) {
            snapshot.firstOrNull { it.pattern == "@$domain" }?.let { return it }
            domain = domain.substringAfter('.', "")
        }
        return null
    }

    override suspend fun setRule(rule: SenderRule) {
        mutex.withLock {
            val normalized = rule.copy(pattern = normalizePattern(rule.pattern))
            // If putRule throws, the flow stays unchanged, so memory never gains a rule that the
            // store did not accept.
            persistence.putRule(normalized)
            // Dropping any rule with the same pattern keeps each pattern at most once, with the
            // new rule last.
            rules.update { current -> current.filterNot { it.pattern == normalized.pattern } + normalized }
        }
    }

    override suspend fun removeRule(pattern: String) {
        mutex.withLock {
            val normalized = normalizePattern(pattern)
            persistence.deleteRule(normalized)
            rules.update { current -> current.filterNot { it.pattern == normalized } }
        }
    }

    companion object {
        /** Build a classifier primed with the persisted rules. */
        suspend fun create(persistence: SenderRuleStore): RuleInboxClassifier =
            RuleInboxClassifier(persistence, persistence.loadRules())

        /** "user@x.com" stays exact; a bare domain "x.com" becomes the domain rule "@x.com". */
        fun normalizePattern(p: String): String {
            val t = p.trim().lowercase()
            // For example, " X.com " becomes "@x.com".
            return if ('@' in t) t else "@$t"
        }
    }
}
