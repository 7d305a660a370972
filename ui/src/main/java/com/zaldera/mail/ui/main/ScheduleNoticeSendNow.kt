/*
 * Passes the notice's id to the schedule service's sendNow; its result is neither returned nor
 * checked.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.ScheduleNotice

suspend fun scheduleNoticeSendNow(pro: ProServices, n: ScheduleNotice) {
    pro.schedule.sendNow(n.id)
}
