package com.zaldera.mail.core.rules

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageSummary

import kotlinx.coroutines.flow.StateFlow

/**
 * Rule store and runner; [rules] and [runsThisMonth] are StateFlows, so collectors always get a
 * current value first.
 */
interface RuleService {
    /** The current rules. */
    val rules: StateFlow<List<MailRule>>

    /** Runs in the current month, keyed by rule id. */
    val runsThisMonth: StateFlow<Map<String, Int>>

    /** Whether rules are active. */
    val active: Boolean

    /** Add or replace a rule by [MailRule.id]; returns the saved rule. */
    suspend fun save(rule: MailRule): MailRule

    suspend fun delete(id: String)

    /**
     * Moves rule [id] to position [index] in [rules].
     */
    suspend fun move(
        id: String,
        index: Int,
    )

    /**
     * Changes only the enabled state of rule [id].
     */
    suspend fun setEnabled(
        id: String,
        enabled: Boolean,
    )

    /** Test mode: checks [rule] against the messages of the last [days]. */
    suspend fun test(
        rule: MailRule,
        days: Int = 90,
    ): RuleTest

    /** Apply now: applies [rule] to [messages]. */
    suspend fun applyNow(
        rule: MailRule,
        messages: List<MessageSummary>,
    ): RuleApplied

    /** Undo: reverts an applied run. */
    suspend fun undo(applied: RuleApplied): Boolean

    /** Thunderbird import: reads the rule candidates to import. */
    suspend fun importThunderbird(): RuleImport

    /** Runs the rules on newly fetched [messages] of [accountId]. */
    suspend fun onNewMail(
        accountId: AccountId,
        messages: List<MessageSummary>,
    ): RuleOutcome?

    /** Catch-up run; [cleanup] selects the cleanup pass. */
    suspend fun catchUp(cleanup: Boolean = false)

    /** Runs for the app's lifetime: the catch-up on start, then the cleanup pass once a day. */
    suspend fun start()
}
