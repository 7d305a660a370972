package com.zaldera.mail.core.api

import com.zaldera.mail.core.rules.RuleService

/**
 * Templates, schedule and snooze are always present; rules, newsletters and inbox need null
 * checks.
 */
class ProServices(
    val templates: TemplateService,
    val schedule: ScheduleService,
    val snooze: SnoozeService,
    /** The rules engine; may be null. */
    val rules: RuleService? = null,
    /** The newsletters layer; may be null. */
    val newsletters: NewsletterService? = null,
    /** The calm inbox's services; may be null. */
    val inbox: InboxProServices? = null,
) {
    /** First load of the services without a loop of their own: templates and scheduled sends. */
    suspend fun start() {
        templates.refresh()
        schedule.refresh()
    }
}
