package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.PileItem
import com.zaldera.mail.core.api.PileService
import com.zaldera.mail.ui.main.MainState

/** Removes the item's conversation from its pile, with the flag set to true. */
suspend fun pileBarRemoveTrue(state: MainState, service: PileService, item: PileItem) {
    // Identical to pileBarRemoveFalse except for done = true; the subject is passed along with the
    // id.
    Piles.remove(state, service, item.conversationId, item.subject, done = true)
}
