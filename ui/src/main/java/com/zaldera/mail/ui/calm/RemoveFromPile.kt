/*
 * Removes a conversation from its pile through Piles.remove, passing its id and latest subject,
 * with the final flag always false.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.PileService
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.ui.main.MainState

/**
 * "Remove from pile".
 */
internal suspend fun removeFromPile(
    state: MainState,
    service: PileService,
    conversation: Conversation,
) {
    Piles.remove(state, service, conversation.id, conversation.latest.subject, false)
}
