package com.zaldera.mail.core.classify

import com.zaldera.mail.core.api.SenderRule

/** In-memory [SenderRuleStore]. */
class InMemorySenderRuleStore(initial: List<SenderRule> = emptyList()) : SenderRuleStore {
    /**
     * Duplicate patterns in initial keep the last rule but the first position.
     */
    private val rules = LinkedHashMap<String, SenderRule>().apply {
        for (r in initial) put(r.pattern, r)
    }

    override suspend fun loadRules(): List<SenderRule> = synchronized(rules) { rules.values.toList() }

    override suspend fun putRule(rule: SenderRule) {
        // Re-insert so the updated rule moves to the end of the insertion order.
        synchronized(rules) {
            // A plain put on an existing key would keep its old position.
            rules.remove(rule.pattern)
            rules[rule.pattern] = rule
        }
    }

    override suspend fun deleteRule(pattern: String) {
        synchronized(rules) { rules.remove(pattern) }
    }
}
