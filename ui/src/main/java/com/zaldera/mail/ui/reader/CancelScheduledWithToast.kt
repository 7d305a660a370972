/*
 * Cancels a scheduled send, then shows a toast formatted from a string resource with the item's
 * subject.
 */
package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_sched_back_drafts
import org.jetbrains.compose.resources.getString

/** Cancel a scheduled send and confirm via toast. */
internal suspend fun cancelScheduledWithToast(
    pro: ProServices,
    item: ScheduledItem,
    host: ReadingPaneHost,
) {
    // The result of cancel is ignored, and the toast appears only after cancel returns.
    pro.schedule.cancel(item.id)
    host.showToast(getString(Res.string.pf1_sched_back_drafts, item.subject))
}
