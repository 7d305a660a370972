package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.PileService
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.ui.main.MainState

/** Toggles the conversation's membership in the pile, used by the pile ribbon button. */
internal suspend fun togglePileMembership(
    inPile: Boolean,
    state: MainState,
    service: PileService,
    conversation: Conversation,
    pile: Pile,
) {
    // The caller's inPile alone picks the direction; membership is not re-read from the service
    // here.
    if (inPile) {
        removeFromPile(state, service, conversation)
    } else {
        putIntoPile(state, service, conversation, pile)
    }
}
