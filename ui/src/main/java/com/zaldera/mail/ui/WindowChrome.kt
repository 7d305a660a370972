package com.zaldera.mail.ui

import androidx.compose.runtime.Stable
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.window.FrameWindowScope

/**
 * What the main window hands the UI: its window scope (null when the UI runs without one), its
 * maximized state and the window buttons' actions. The UI publishes its keyboard shortcuts back
 * through [keyHandler], which the window's onKeyEvent calls.
 */
@Stable
class WindowChrome(
    val scope: FrameWindowScope? = null,
    private val maximized: () -> Boolean = { false },
    val minimize: () -> Unit = {},
    val toggleMaximize: () -> Unit = {},
    val close: () -> Unit = {},
) {
    /** Read at each use, so a window state held in Compose state recomposes its readers. */
    val isMaximized: Boolean get() = maximized()

    /** Set by the main screen while it is shown; null otherwise. */
    @Volatile
    var keyHandler: ((KeyEvent) -> Boolean)? = null
}
