package com.zaldera.mail.ui.rules

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zaldera.mail.core.rules.MailRule
import com.zaldera.mail.core.rules.RuleService

/** Moves [rule] by [delta] steps within the run order, never below index 0. */
suspend fun moveRuleByDelta(
    service: RuleService,
    rule: MailRule,
    order: SnapshotStateList<String>,
    delta: Int,
) {
    // Example: index 1 with delta -3 gives -2, which is clamped to 0. Only the lower bound is
    // clamped here.
    service.move(rule.id, (order.indexOf(rule.id) + delta).coerceAtLeast(0))
}
