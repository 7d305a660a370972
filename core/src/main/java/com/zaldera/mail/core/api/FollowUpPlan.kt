package com.zaldera.mail.core.api

import java.time.Instant

/**
 * When to follow up: relative [days] (default 3) or absolute [at].
 * [onlyTo] narrows the trigger to one recipient's reply.
 */
data class FollowUpPlan(
    val days: Int? = 3,
    val at: Instant? = null,
    val onlyTo: String? = null,
)
