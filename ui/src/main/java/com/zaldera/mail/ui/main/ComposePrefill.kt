package com.zaldera.mail.ui.main

import androidx.compose.runtime.Immutable

/**
 * Fields handed to compose from outside the window (a mailto: link, the tray's New mail).
 * Addresses are kept as typed ("Name <a@b>" or "a@b"); null fields leave the draft's own.
 */
@Immutable
data class ComposePrefill(
    val to: List<String> = emptyList(),
    val cc: List<String> = emptyList(),
    val bcc: List<String> = emptyList(),
    val subject: String? = null,
    val body: String? = null,
    val inReplyTo: String? = null,
)
