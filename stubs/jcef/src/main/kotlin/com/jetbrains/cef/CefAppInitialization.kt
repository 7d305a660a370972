// Stand-in for the JetBrains Runtime's CefApp.onInitialization, built on the served org.cef API.
package com.jetbrains.cef

import org.cef.CefApp

/**
 * Calls [listener] once with the state CEF settles in after start-up (initialized, failed or
 * shut down), from a daemon thread that watches [CefApp.getState]. With [checkState] a state
 * already settled is reported at once; without, only a later change is.
 */
fun CefApp.onInitialization(listener: (CefApp.CefAppState) -> Unit, checkState: Boolean) {
    val settled = setOf(
        CefApp.CefAppState.INITIALIZED,
        CefApp.CefAppState.INITIALIZATION_FAILED,
        CefApp.CefAppState.SHUTTING_DOWN,
        CefApp.CefAppState.TERMINATED,
    )
    val now = CefApp.getState()
    if (checkState && now in settled) {
        listener(now)
        return
    }
    Thread({
        var state = CefApp.getState()
        while (state !in settled || (!checkState && state == now)) {
            Thread.sleep(20)
            state = CefApp.getState()
        }
        listener(state)
    }, "jcef-init-watch").apply { isDaemon = true }.start()
}
