package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.PileItem
import com.zaldera.mail.core.api.PileService
import com.zaldera.mail.ui.main.MainState

/** Removes the item's conversation from its pile, with the flag set to false. */
suspend fun pileBarRemoveFalse(state: MainState, service: PileService, item: PileItem) {
    // Identical to pileBarRemoveTrue except for done = false.
    Piles.remove(state, service, item.conversationId, item.subject, done = false)
}
