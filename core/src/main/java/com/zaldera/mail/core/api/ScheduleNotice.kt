/*
 * A notice about a scheduled item, giving one of four kinds, the subject, the due instant and an
 * optional second instant.
 */
package com.zaldera.mail.core.api

import java.time.Instant

data class ScheduleNotice(
    val id: String,
    val kind: Kind,
    val subject: String,
    val due: Instant,
    val at: Instant?,
) {
    enum class Kind {
        SENT_LATE,
        LATE_ASK,
        GONE_ELSEWHERE,
        MOVED_TO_DRAFTS,
    }
}
