package com.zaldera.mail.core.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Monitor de red manual: el estado se cambia a mano vía [state]. */
class FixedNetworkMonitor(online: Boolean = true) : NetworkMonitor {
    /**
     * Writes here appear in online. Nothing else in this monitor changes the state.
     */
    val state: MutableStateFlow<Boolean> = MutableStateFlow(online)
    override val online: StateFlow<Boolean> = state.asStateFlow()
}
