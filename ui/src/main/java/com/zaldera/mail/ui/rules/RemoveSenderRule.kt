/*
 * Removes a sender rule from the classifier, identifying it only by its pattern.
 */
package com.zaldera.mail.ui.rules

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.SenderRule

/** Removes a sender rule. */
suspend fun removeSenderRule(services: MailServices, rule: SenderRule) {
    // Only the pattern is passed, so the rule's other fields play no part in which rule is
    // removed.
    services.classifier.removeRule(rule.pattern)
}
