package com.zaldera.mail.ui.main

import androidx.compose.runtime.Immutable

/** The search box's filter chips: status filters, where the text is looked for, and the scope. */
@Immutable
data class SearchFilters(
    val unread: Boolean = false,
    val flagged: Boolean = false,
    val attachments: Boolean = false,
    /** The text is a sender. */
    val from: Boolean = false,
    /** The text is a recipient. */
    val to: Boolean = false,
    /** Only the folder that is open. */
    val thisFolder: Boolean = false,
)
