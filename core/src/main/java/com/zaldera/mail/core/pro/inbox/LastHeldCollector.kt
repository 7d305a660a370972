package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.model.Conversation

import kotlinx.coroutines.flow.FlowCollector

/** Stores the latest message of each held conversation and regroups them. */
internal class LastHeldCollector(private val service: ImapScreenerService) :
    FlowCollector<List<Conversation>> {
    override suspend fun emit(rows: List<Conversation>) {
        // Stored before grouping so that a people update can later regroup the same held messages.
        service.lastHeld = rows.map { it.latest }
        service.waitingFlow.value = service.group(service.lastHeld)
    }
}
