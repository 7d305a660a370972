package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.SnoozedItem
import java.time.Instant

/** (Re)snooze a conversation, keeping its early-on-reply flag. */
internal suspend fun snoozeItem(pro: ProServices, item: SnoozedItem, at: Instant) {
    // A failure is swallowed; cancellation is passed on.
    runCatching { pro.snooze.snooze(item.conversationId, at, item.earlyOnReply) }
        .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
}
