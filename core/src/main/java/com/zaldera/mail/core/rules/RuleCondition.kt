package com.zaldera.mail.core.rules

import kotlinx.serialization.Serializable

/// One match condition of a rule.
@Serializable
data class RuleCondition(
    val field: RuleField,
    val op: RuleOp,
    val value: String = "",
    val values: List<String> = emptyList(),
    val header: String? = null,
)
