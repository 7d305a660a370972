package com.zaldera.mail.core.rules

import com.zaldera.mail.core.model.MessageSummary

/** Result of a test run. */
data class RuleTest(
    val matches: List<MessageSummary>,
    /** How many messages the test examined. */
    val scanned: Int,
)
