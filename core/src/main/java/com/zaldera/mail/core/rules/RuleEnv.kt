package com.zaldera.mail.core.rules

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Ambient, non-message facts a rule may consult.
 *
 * @param myAddresses the user's own addresses.
 * @param now the current instant.
 * @param zone the time zone for local-time conditions.
 * @param morning the local time taken as the start of the morning.
 */
data class RuleEnv(
    val myAddresses: Set<String>,
    val now: Instant,
    val zone: ZoneId = ZoneId.systemDefault(),
    val morning: LocalTime = LocalTime.of(8, 0),
)
