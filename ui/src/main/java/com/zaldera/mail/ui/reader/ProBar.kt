package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.ReturnedItem
import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.core.api.SnoozedItem

/**
 * Discriminated pro-bar payload: a scheduled, snoozed or returned item.
 */
sealed interface ProBar {
    /**
     * Data classes: equality follows the wrapped item, so equal items give equal bars.
     */
    data class Scheduled(val item: ScheduledItem) : ProBar

    data class Snoozed(val item: SnoozedItem) : ProBar

    data class Back(val item: ReturnedItem) : ProBar
}
