/*
 * Defines one mail rule as an immutable serializable record, with accounts, conditions,
 * exceptions, actions, a stop flag, and an optional problem and note.
 */
package com.zaldera.mail.core.rules

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets decoded input leave out every field except id and name, because
 * all the others have default values.
 */
@Serializable
data class MailRule(
    val id: String,
    val name: String,
    val enabled: Boolean = true,
    val accounts: List<String> = emptyList(),
    val matchAll: Boolean = true,
    val conditions: List<RuleCondition> = emptyList(),
    val exceptions: List<RuleCondition> = emptyList(),
    val actions: List<RuleAction> = emptyList(),
    val stop: Boolean = false,
    val problem: RuleProblem? = null,
    val note: String? = null,
)
