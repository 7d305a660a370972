package com.zaldera.mail.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import java.awt.Insets
import java.awt.Rectangle

import kotlinx.coroutines.delay

// Waits until the window is showing and its insets have settled (checked every 100 ms, at most
// 20 times), then imposes the saved bounds.
internal class WindowBoundsRestorer(
    private val wantBounds: Pair<WindowPosition, DpSize>,
    private val window: FrameWindowScope,
    private val state: WindowState,
) {
    suspend fun restore() {
        val pos = wantBounds.first
        val size = wantBounds.second
        // Only absolute positions are restored; other positions are left to the system.
        if (pos !is WindowPosition.Absolute) return
        // An unspecified width or height is NaN in dp and cannot become pixel bounds.
        if (!size.width.value.isFinite() || !size.height.value.isFinite()) return
        var last: Insets? = null
        for (i in 0 until 20) {
            delay(100)
            val now = window.window.insets
            // The loop stops at the first sample that matches the previous one while the window is
            // showing; after about 2 s it goes on regardless.
            if (window.window.isShowing && now == last) break
            last = now
        }
        // Floating only: leave maximized or fullscreen windows alone.
        if (state.placement != WindowPlacement.Floating) return
        // Dp values are truncated and used as AWT units, with no density scaling, so 100.7 dp
        // becomes 100.
        val want = Rectangle(pos.x.value.toInt(), pos.y.value.toInt(), size.width.value.toInt(), size.height.value.toInt())
        // Skip the set when the window already has these bounds.
        if (window.window.bounds != want) window.window.bounds = want
    }
}
