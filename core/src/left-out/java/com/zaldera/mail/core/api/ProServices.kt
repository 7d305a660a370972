package com.zaldera.mail.core.api

import com.zaldera.mail.core.rules.RuleService

/**
 * Callers must null-check rules and newsletters; the other three services are always present.
 */
class ProServices(
    val templates: TemplateService,
    val schedule: ScheduleService,
    val snooze: SnoozeService,
    /** null when no rule service is available. */
    val rules: RuleService? = null,
    /** null when no newsletter service is available. */
    val newsletters: NewsletterService? = null,
)
