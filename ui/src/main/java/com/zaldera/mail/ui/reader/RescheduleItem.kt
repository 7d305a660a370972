/*
 * Moves a scheduled send to a new instant, then shows a toast giving that instant as a long day
 * and time in the given zone and locale.
 */
package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_scheduled_toast
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import org.jetbrains.compose.resources.getString

/** Move a scheduled email to a new send time and confirm via toast. */
internal suspend fun rescheduleItem(
    pro: ProServices,
    item: ScheduledItem,
    at: Instant,
    host: ReadingPaneHost,
    zone: ZoneId?,
    locale: Locale?,
) {
    pro.schedule.reschedule(item.id, at)
    // Callers must pass a non-null zone and locale. Otherwise `!!` throws after reschedule has
    // run, so the new time stays in place but no toast is shown.
    host.showToast(
        getString(
            Res.string.pf1_scheduled_toast,
            ProTime.longDayTime(at, zone!!, locale!!),
        ),
    )
}
