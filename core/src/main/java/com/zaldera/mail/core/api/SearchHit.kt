/*
 * Pairs a message summary with a text snippet and numeric score.
 */
package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.MessageSummary

data class SearchHit(
    val message: MessageSummary,
    val snippet: String,
    val score: Double,
)
