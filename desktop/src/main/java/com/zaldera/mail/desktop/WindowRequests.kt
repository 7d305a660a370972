package com.zaldera.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import java.awt.Window
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Services the window's two requests: bring to front (`front`) and toggle (`toggle`).
 *
 * A toggle hides the window when it is visible, not minimised, showing and focused, and a tray is
 * present; otherwise it turns into a bring-to-front request. A bring-to-front request shows and
 * restores the window and bumps [frontRequest].
 *
 * @param focusLostAt when the window last lost focus; `0` or less means no such time is known.
 * @param shell read at collect time, so a shell set later is seen.
 */
internal suspend fun CoroutineScope.handleWindowRequests(
    front: MutableSharedFlow<Unit>,
    toggle: MutableSharedFlow<Long>,
    windowRef: Array<Window?>,
    focusLostAt: AtomicLong,
    state: WindowState,
    shell: Ref.ObjectRef<DesktopShell?>,
    visible: MutableState<Boolean>,
    frontRequest: MutableState<Int>,
) {
    // Runs in its own child coroutine because the front collection below suspends indefinitely.
    launch {
        toggle.collect { stamp ->
            val w = windowRef[0]
            // For example, focus lost at 1000 and a press stamped 1300 gives 300, which counts as
            // focused; a press at 1500 gives 500, which does not.
            val lostAt = focusLostAt.get()
            // A toggle pressed within -150..400 ms of the focus loss still counts as focused,
            // since the press itself may have taken focus away from the window.
            val focused = if (w == null) false
                else if (w.isFocused) true
                else lostAt > 0 && (stamp - lostAt) in -150L..400L
            if (visible.value && !state.isMinimized && w?.isShowing == true && focused) {
                if (shell.element?.hasTray == true) visible.value = false else front.tryEmit(Unit)
            } else front.tryEmit(Unit)
        }
    }
    front.collect {
        visible.value = true
        state.isMinimized = false
        // The counter changes on every request, so observers see each one even when the window was
        // already visible.
        frontRequest.value += 1
    }
}
