/*
 * Handles the pile menu's put-into-pile command by passing the state, service, conversation and
 * target pile unchanged to Piles.put.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.PileService
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.ui.main.MainState

/** "Put into <pile name>" for the pile menu. */
internal suspend fun putIntoPile(
    state: MainState,
    service: PileService,
    conversation: Conversation,
    pile: Pile,
) {
    Piles.put(state, service, conversation, pile)
}
