package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.model.Conversation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Refreshes follow-ups on each emission (failures other than cancellation are ignored), then waits 500 ms. */
internal class FollowUpCollector(
  private val scope: CoroutineScope,
  private val service: ImapFollowUpService,
) : FlowCollector<List<Conversation>> {
  override suspend fun emit(value: List<Conversation>) {
    // Cancellation is rethrown so collection stops; any other failure is dropped and collection
    // continues.
    scope.runCatching { service.refresh() }.onFailure { if (it is CancellationException) throw it }
    // The emitter is held 500 ms before the next list is delivered.
    delay(500)
  }
}
