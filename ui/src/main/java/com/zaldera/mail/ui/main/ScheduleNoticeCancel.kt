package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.ScheduleNotice

suspend fun scheduleNoticeCancel(pro: ProServices, n: ScheduleNotice, state: MainState) {
    // Cancel may return null, and then no compose screen is opened.
    val d = pro.schedule.cancel(n.id)
    // Cancelling hands back the draft, which is reopened for editing
    if (d != null) state.openCompose(ComposeRequest(d.mode, null, draft = d))
}
