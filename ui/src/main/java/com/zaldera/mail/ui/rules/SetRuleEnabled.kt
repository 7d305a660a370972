package com.zaldera.mail.ui.rules

import com.zaldera.mail.core.rules.MailRule
import com.zaldera.mail.core.rules.RuleService

/** Enables or disables a rule without deleting it. */
suspend fun setRuleEnabled(service: RuleService, rule: MailRule, on: Boolean) {
    // Only the id is sent, so other edits to rule are not saved.
    service.setEnabled(rule.id, on)
}
