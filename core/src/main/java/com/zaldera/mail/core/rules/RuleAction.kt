package com.zaldera.mail.core.rules

import kotlinx.serialization.Serializable

/**
 * One action of a rule: what [type] does, with an optional [account], [folder] and [value].
 * [terminal] is true for move, archive, delete and snooze actions.
 */
@Serializable
data class RuleAction(
    val type: RuleActionType,
    val account: String? = null,
    val folder: String? = null,
    val value: String? = null,
) {
    /**
     * Computed from type with no backing field, so kotlinx.serialization neither writes nor reads
     * it.
     */
    val terminal: Boolean get() =
        type == RuleActionType.MOVE || type == RuleActionType.ARCHIVE ||
            type == RuleActionType.DELETE || type == RuleActionType.SNOOZE
}
