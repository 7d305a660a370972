/*
 * Each emitted conversation list replaces the service's passed grouping wholesale, and nothing
 * carries over between emissions.
 */
package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ScreenMark

import java.time.Duration

import kotlinx.coroutines.flow.FlowCollector

/** Groups the senders whose latest message was passed within the last day. */
internal class PassedCollector(private val service: ImapScreenerService) :
    FlowCollector<List<Conversation>> {
    override suspend fun emit(rows: List<Conversation>) {
        // The cutoff comes from the service clock, and the >= keeps a message dated exactly one
        // day back.
        val since = service.clock.instant().minus(Duration.ofDays(1L))
        service.passedFlow.value = service.group(rows
            .map { it.latest }.filter { it.screen == ScreenMark.PASSED && it.date >= since })
    }
}
