/*
 * Exposes connectivity as a StateFlow, so callers can read the current value or collect changes.
 */
package com.zaldera.mail.core.sync

import kotlinx.coroutines.flow.StateFlow

interface NetworkMonitor {
    val online: StateFlow<Boolean>
}
