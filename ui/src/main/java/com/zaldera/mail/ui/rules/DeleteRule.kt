/*
 * Deletes a mail rule by passing only its id to the rule service.
 */
package com.zaldera.mail.ui.rules

import com.zaldera.mail.core.rules.MailRule
import com.zaldera.mail.core.rules.RuleService

/** Deletes [rule] outright. */
suspend fun deleteRule(service: RuleService, rule: MailRule) {
    service.delete(rule.id)
}
