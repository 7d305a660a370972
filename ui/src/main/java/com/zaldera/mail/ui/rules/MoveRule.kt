package com.zaldera.mail.ui.rules

import com.zaldera.mail.core.rules.RuleService

/** Moves the rule identified by [id] to [index] in the run order. */
suspend fun moveRule(service: RuleService, id: String, index: Int) {
    // The index is passed through as given, with no range check here.
    service.move(id, index)
}
