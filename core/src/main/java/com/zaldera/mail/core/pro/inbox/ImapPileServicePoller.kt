package com.zaldera.mail.core.pro.inbox

import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Poll loop for an [ImapPileService]. After an initial 10 second delay it
 * runs [ImapPileService.reconcile] every [period], and
 * [ImapPileService.refreshIndexes] on every tenth pass. Failures other than
 * cancellation are ignored and retried on the next pass.
 */
internal suspend fun CoroutineScope.pollImapPiles(
    service: ImapPileService,
    period: Duration,
) {
    delay(10_000)
    var n = 0
    while (isActive) {
        // Cancellation is rethrown so the loop ends when the scope is cancelled.
        runCatching { service.reconcile() }.onFailure { if (it is CancellationException) throw it }
        // n is checked before it is incremented, so indexes refresh on the first pass, then on
        // passes 11, 21 and so on.
        if (n++ % 10 == 0) {
            runCatching { service.refreshIndexes() }.onFailure { if (it is CancellationException) throw it }
        }
        delay(period.toMillis())
    }
}
