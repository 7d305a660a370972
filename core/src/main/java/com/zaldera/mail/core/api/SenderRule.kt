package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.InboxTab

/** A remembered sender rule: route [pattern] to [tab]. */
data class SenderRule(val pattern: String, val tab: InboxTab)
