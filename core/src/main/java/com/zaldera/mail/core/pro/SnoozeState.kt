/*
 * Serializable record of snooze entries and returned entries, both empty by default.
 */
package com.zaldera.mail.core.pro

import kotlinx.serialization.Serializable

@Serializable
data class SnoozeState(
    val entries: List<SnoozeEntry> = emptyList(),
    val returned: List<ReturnedEntry> = emptyList(),
)
