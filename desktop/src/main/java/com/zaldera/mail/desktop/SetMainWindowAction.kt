package com.zaldera.mail.desktop

import androidx.compose.ui.window.FrameWindowScope

import com.zaldera.mail.ui.common.WindowDecor

// Declare this window as the main window and register it with WindowDecor.
internal class SetMainWindowAction(private val window: FrameWindowScope) {
    fun run() {
        // Both calls take the underlying AWT window, not the Compose scope.
        WindowDecor.mainWindow = window.window
        WindowDecor.register(window.window)
    }
}
