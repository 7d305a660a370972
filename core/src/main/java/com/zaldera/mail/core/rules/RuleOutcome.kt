package com.zaldera.mail.core.rules

import com.zaldera.mail.core.model.MessageId

/**
 * What evaluating a rule set over a batch of messages produced.
 */
data class RuleOutcome(
    /** Messages that must not notify. */
    val silenced: Set<MessageId> = emptySet(),

    /** Messages that must notify. */
    val forced: Set<MessageId> = emptySet(),
) {
    companion object {
        /**
         * Shared empty outcome with nothing silenced or forced; read-only properties let one
         * instance be reused.
         */
        val NONE = RuleOutcome()
    }
}
