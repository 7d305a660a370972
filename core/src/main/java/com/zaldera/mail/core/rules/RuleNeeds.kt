package com.zaldera.mail.core.rules

/**
 * What evaluating a rule set requires beyond the list-fetched envelope.
 */
data class RuleNeeds(
    /** Header names to fetch. */
    val headers: Set<String>,
    val body: Boolean,
    val senderKnown: Boolean,
) {
    /** True if anything beyond the envelope is needed. */
    val any: Boolean get() = headers.isNotEmpty() || body || senderKnown
}
