package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.PileItem
import com.zaldera.mail.core.api.PileService

/** Removes the item's conversation from the pile, ignoring failures, then calls [onDone]. */
internal suspend fun rowReplyRemoveItem(svc: PileService, item: PileItem, onDone: () -> Unit) {
    runCatching { svc.remove(item.conversationId) }
    // Runs whether or not the removal succeeded; failures never reach the caller.
    onDone()
}
