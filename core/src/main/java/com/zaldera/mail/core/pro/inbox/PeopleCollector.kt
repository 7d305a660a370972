package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.model.Conversation

import kotlinx.coroutines.flow.FlowCollector

/** Rebuilds the people list from the latest message of each conversation, then regroups
 *  the held messages. */
internal class PeopleCollector(private val service: ImapScreenerService) :
    FlowCollector<List<Conversation>> {
    override suspend fun emit(rows: List<Conversation>) {
        service.people = ImapScreenerService.peopleOf(
            rows.map { it.latest },
            service.ownAddresses())
        // Regroups the stored held messages, not these rows, once people has been replaced.
        service.waitingFlow.value = service.group(service.lastHeld)
    }
}
