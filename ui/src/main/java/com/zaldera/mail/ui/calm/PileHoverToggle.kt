package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.PileService
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.ui.main.MainState

/**
 * Toggles the conversation's pile membership:
 *  - If it is already in the pile, it is removed.
 *  - Otherwise it is put into [pile].
 */
suspend fun pileHoverToggle(
    inPile: Boolean,
    state: MainState,
    service: PileService,
    conversation: Conversation,
    pile: Pile,
) {
    if (inPile) {
        // Removal takes the latest message's subject, and [pile] is unused on this branch.
        Piles.remove(state, service, conversation.id, conversation.latest.subject, done = false)
    } else {
        // inPile is trusted as given; put runs without checking membership itself.
        Piles.put(state, service, conversation, pile)
    }
}
