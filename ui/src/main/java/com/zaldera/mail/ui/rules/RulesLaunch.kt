package com.zaldera.mail.ui.rules

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Cross-screen hand-off: a pending rule built elsewhere
 *  (e.g. from a sender address and its account). */
object RulesLaunch {
    /**
     * Compose state, so composables reading it recompose when a rule is handed off; null means
     * nothing pending.
     */
    var pending: com.zaldera.mail.core.rules.MailRule? by mutableStateOf(null)
    fun fromSender(email: String, account: String?) {
        // A null account leaves accounts empty and the MOVE action's argument null; the
        // sender and account are both lowercased.
        pending = com.zaldera.mail.core.rules.MailRule(
            id = "", name = "",
            accounts = listOfNotNull(account?.lowercase()),
            conditions = listOf(com.zaldera.mail.core.rules.RuleCondition(
                com.zaldera.mail.core.rules.RuleField.FROM,
                com.zaldera.mail.core.rules.RuleOp.CONTAINS, email.lowercase())),
            actions = listOf(com.zaldera.mail.core.rules.RuleAction(
                com.zaldera.mail.core.rules.RuleActionType.MOVE, account?.lowercase()))
        )
    }
}
