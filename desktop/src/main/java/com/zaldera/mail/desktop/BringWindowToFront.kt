package com.zaldera.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Frame
import kotlinx.coroutines.delay

/**
 * Trae al frente esta ventana si se ha pedido (frontRequest distinto de 0).
 */
internal suspend fun bringWindowToFront(frameScope: FrameWindowScope, frontRequest: MutableState<Int>) {
    // frontRequest is not reset here.
    if (frontRequest.value == 0) return
    // Espera a que la ventana se muestre, con ~1s de margen.
    var i = 0
    // At most 40 × 25 ms = 1 s; if the window still isn't showing, it carries on anyway.
    while (i < 40 && !frameScope.window.isShowing) { delay(25); i++ }
    // Restaura el estado iconificado: toFront() solo no saca una ventana
    // minimizada.
    if (frameScope.window.extendedState and Frame.ICONIFIED != 0) {
        // Clears only the ICONIFIED bit, keeping others such as maximized.
        frameScope.window.extendedState = frameScope.window.extendedState and Frame.ICONIFIED.inv()
    }
    // toFront() solo no siempre trae la ventana al frente; alternar
    // alwaysOnTop fuerza la subida al z-order.
    frameScope.window.toFront()
    frameScope.window.isAlwaysOnTop = true
    frameScope.window.isAlwaysOnTop = false
    frameScope.window.requestFocus()
}
