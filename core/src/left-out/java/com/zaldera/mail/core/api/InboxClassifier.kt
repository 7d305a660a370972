package com.zaldera.mail.core.api

import kotlinx.coroutines.flow.StateFlow

/** The classifier contract. */
interface InboxClassifier {
    /**
     * Unlike setRule and removeRule this does not suspend; no coroutine is needed.
     */
    fun classify(input: ClassificationInput): Classification

    /** The user-defined sender rules. */
    val userRules: StateFlow<List<SenderRule>>

    /** Sets a user rule. */
    suspend fun setRule(rule: SenderRule)

    /** Removes a user rule by pattern. */
    suspend fun removeRule(pattern: String)
}
