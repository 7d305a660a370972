/*
 * Retry delays that double with each next() call up to max, with ±20% jitter and a 100 ms floor;
 * reset() restarts.
 */
package com.zaldera.mail.core.sync

import java.time.Duration
import kotlin.random.Random

class Backoff(
    private val initial: Duration,
    private val max: Duration,
) {
    private var attempt = 0

    fun next(): Duration {
        // The exponent stops at 16, which bounds the shift.
        val base = initial.toMillis() * (1L shl attempt.coerceAtMost(16))
        attempt++
        val capped = base.coerceAtMost(max.toMillis())
        val jitter = (capped * 0.2 * (Random.nextDouble() * 2 - 1)).toLong()
        return Duration.ofMillis((capped + jitter).coerceAtLeast(100))
    }

    fun reset() { attempt = 0 }

    val attempts: Int get() = attempt
}
