package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageSummary
import kotlinx.coroutines.flow.StateFlow

/** Classifies messages into inbox tabs; pluggable so implementations can be swapped without touching callers. */
interface InboxClassifier {
    /**
     * This does not suspend, so it can run per message without a coroutine. Rule edits go through
     * the suspending calls below and show up in userRules.
     */
    fun classify(input: ClassificationInput): Classification

    /** Observable user rules backing this classifier. */
    val userRules: StateFlow<List<SenderRule>>
    suspend fun setRule(rule: SenderRule) // add-or-replace keyed by rule.pattern
    suspend fun removeRule(pattern: String) // no-op if pattern unknown

    /**
     * Refine a summary from the already-fetched [body]. Returns null when there is nothing to refine;
     * implementations that have a body to read override this to improve it.
     */
    fun refine(summary: MessageSummary, body: MessageBody): MessageSummary? = null
}
