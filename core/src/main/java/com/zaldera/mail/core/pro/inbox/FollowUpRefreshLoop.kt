package com.zaldera.mail.core.pro.inbox

import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Refreshes every [period]; indexes are refreshed on the first pass and every tenth one after. */
internal suspend fun CoroutineScope.runFollowUpRefreshLoop(service: ImapFollowUpService, period: Duration) {
  var n = 0
  while (isActive) {
    // The wait comes first, so the first refresh runs one period after start.
    delay(period.toMillis())
    runCatching { service.refresh() }.onFailure { if (it is CancellationException) throw it }
    // Post-increment: indexes refresh on passes 1, 11, 21…, even when the refresh above failed.
    if (n++ % 10 == 0) runCatching { service.refreshIndexes() }.onFailure { if (it is CancellationException) throw it }
  }
}
