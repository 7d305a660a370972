package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.SnoozedItem
import com.zaldera.mail.ui.main.MainState

/** Wake a snoozed conversation now and deselect it. */
internal suspend fun unsnoozeAndClearSelection(
    pro: ProServices,
    item: SnoozedItem,
    main: MainState?,
) {
    // Unsnooze runs first; with a null main state only the unsnooze happens.
    pro.snooze.unsnooze(item.conversationId)
    main?.selected = null
}
