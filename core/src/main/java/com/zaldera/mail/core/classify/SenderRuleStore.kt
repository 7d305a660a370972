package com.zaldera.mail.core.classify

import com.zaldera.mail.core.api.SenderRule

/**
 * Persistence for [SenderRule]s: a full load, and incremental single-rule writes.
 */
interface SenderRuleStore {
    suspend fun loadRules(): List<SenderRule>
    /**
     * Both writes receive a pattern already normalized by the classifier.
     */
    suspend fun putRule(rule: SenderRule)
    suspend fun deleteRule(pattern: String)
}
