/*
 * Gives a pointer input block that turns a double tap into the window chrome's maximize toggle.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import com.zaldera.mail.ui.WindowChrome

// Double-clicking the title bar toggles maximize/restore.
internal suspend fun PointerInputScope.detectToggleMaximize(chrome: WindowChrome) {
    // Suspends until the pointer input scope is cancelled, and single taps do nothing.
    detectTapGestures(onDoubleTap = { chrome.toggleMaximize() })
}
