package com.zaldera.mail.core.sync

import java.net.NetworkInterface
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Detección de red: recorre las interfaces del sistema
 * (java.net.NetworkInterface) cada [period] y considera "online" si hay alguna
 * interfaz arriba, no loopback, con alguna dirección que no sea link-local ni
 * loopback. No garantiza alcance a Internet.
 */
class InterfaceNetworkMonitor(
    scope: CoroutineScope,
    private val period: Duration = Duration.ofSeconds(5),
) : NetworkMonitor {

    /**
     * Computed once during construction, on the caller's thread, so online holds a real value
     * before the first poll runs.
     */
    private val state = MutableStateFlow(check())
    override val online: StateFlow<Boolean> = state.asStateFlow()

    init {
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The wait comes before the check because construction already covered time zero,
                // so the first refresh arrives one period later.
                delay(period.toMillis())
                state.value = check()
            }
        }
    }

    private fun check(): Boolean = try {
        NetworkInterface.getNetworkInterfaces().asSequence().any { ni ->
            ni.isUp && !ni.isLoopback && ni.inetAddresses.asSequence().any { addr ->
                !addr.isLinkLocalAddress && !addr.isLoopbackAddress
            }
        }
    } catch (e: Exception) {
        true // ante la duda, asumir conectividad
    }
}
