/*
 * Repeatedly runs the service's rejected processing until the scope is inactive, starting after
 * five seconds and sleeping the given period between rounds.
 */
package com.zaldera.mail.core.pro.inbox

import java.time.Duration
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class RejectedPoller(
    private val service: ImapScreenerService,
    private val period: Duration,
) {
    suspend fun poll(scope: CoroutineScope) {
        delay(5_000)
        while (scope.isActive) {
            // Failures are ignored until the next round; cancellation still propagates.
            runCatching { service.processRejected() }
                .onFailure { if (it is CancellationException) throw it }
            // A failed round still waits the full period before retrying.
            delay(period.toMillis())
        }
    }
}
