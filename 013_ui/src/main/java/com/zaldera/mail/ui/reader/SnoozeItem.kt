package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.SnoozedItem
import java.time.Instant

/** (Re)snooze a conversation, keeping its early-on-reply flag. */
internal suspend fun snoozeItem(pro: ProServices, item: SnoozedItem, at: Instant) {
    // Any failure is swallowed, so callers get no error signal.
    runCatching { pro.snooze.snooze(item.conversationId, at, item.earlyOnReply) }
}
