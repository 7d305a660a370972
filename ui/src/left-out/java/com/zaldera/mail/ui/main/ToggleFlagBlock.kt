package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.model.Conversation

/** Flags the latest message, or unflags every flagged message in the thread. */
internal suspend fun MailActions.toggleFlagBlock(c: Conversation) {
    if (c.flagged) {
        val ids = thread(c).filter { it.flags.flagged }.map { it.id }
        // c.flagged can be true while no message in the thread is flagged; nothing is enqueued
        // then.
        if (ids.isEmpty()) return
        services.operations.enqueue(MailOperation.SetFlagged(ids, false))
    } else {
        // Only the latest message gets the flag, not the whole thread.
        services.operations.enqueue(MailOperation.SetFlagged(listOf(c.latest.id), true))
    }
}
