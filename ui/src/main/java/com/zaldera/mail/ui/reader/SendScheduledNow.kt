/*
 * Sends a scheduled email at once by passing its id to the schedule service, with no toast.
 */
package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.ScheduledItem

/** Send a scheduled email immediately. */
internal suspend fun sendScheduledNow(pro: ProServices, item: ScheduledItem) {
    pro.schedule.sendNow(item.id)
}
