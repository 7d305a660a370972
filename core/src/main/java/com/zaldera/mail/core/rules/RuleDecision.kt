package com.zaldera.mail.core.rules

/// Matched rules and their actions for one message.
data class RuleDecision(
    val matched: List<MailRule>,
    val actions: List<RuleAction>,
) {
    /**
     * Judged by matched rules only, so a decision holding actions but no matched rules still
     * counts as empty.
     */
    val isEmpty: Boolean get() = matched.isEmpty()
    /** The first terminal action, if any. */
    val terminal: RuleAction? get() = actions.firstOrNull { it.terminal }
    fun has(t: RuleActionType) = actions.any { it.type == t }

    companion object {
        val NONE = RuleDecision(emptyList(), emptyList())
    }
}
