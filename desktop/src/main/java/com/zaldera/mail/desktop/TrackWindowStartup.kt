package com.zaldera.mail.desktop

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Marcas de rendimiento de arranque (con timing): cuándo se compuso la
 * ventana, cuándo se pintaron los primeros fotogramas y, pasado el
 * arranque, la memoria en reposo tras un gc. Siempre copia la ventana en
 * windowRef y vigila cuándo pierde el foco.
 */
internal suspend fun trackWindowStartup(timing: Boolean, scope: CoroutineScope, windowRef: Array<Window?>, frameScope: FrameWindowScope, focusLostAt: AtomicLong) {
    if (timing) {
        System.err.println("1B Mail: ventana compuesta en ${startAppSince()} ms")
        // Each call waits for one frame, so the mark below is logged only after two frames.
        withFrameNanos {} // primer fotograma
        withFrameNanos {} // segundo fotograma
        System.err.println("1B Mail: primeros fotogramas pintados a los ${startAppSince()} ms")
        val rt = Runtime.getRuntime()
        // Launched separately so the 16 s wait doesn't hold back windowRef and the focus listener
        // below.
        scope.launch {
            delay(15_000) // arranque terminado y en reposo
            System.gc()
            delay(1_000) // deja asentar el gc
            // Integer division by 1 shl 20 (1,048,576) truncates: 3,500,000 bytes prints as 3 MB.
            System.err.println("1B Mail: memoria en reposo: heap usado ${(rt.totalMemory() - rt.freeMemory()) / (1 shl 20)} MB, heap reservado ${rt.totalMemory() / (1 shl 20)} MB, RSS ${rssMb()} MB")
        }
    }
    // Guarda la ventana en windowRef.
    windowRef[0] = frameScope.window
    // Registra cuándo pierde el foco esta ventana.
    frameScope.window.addWindowFocusListener(object : WindowAdapter() {
        override fun windowLostFocus(e: WindowEvent) {
            // Only the latest loss is kept; each one overwrites the last.
            focusLostAt.set(System.currentTimeMillis())
        }
    })
}
