package com.zaldera.mail.core.rules

import com.zaldera.mail.core.model.OperationId

/// Result of applying rules: how many actions ran and their operations.
data class RuleApplied(
    val count: Int,
    val operations: List<OperationId>,
)
