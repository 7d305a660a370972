package com.zaldera.mail.render

import androidx.compose.runtime.Immutable

/** Context-menu labels. */
@Immutable
data class MessageViewLabels(
    val copy: String = "Copy",
    val selectAll: String = "Select all",
    val copyLink: String = "Copy link address",
)
