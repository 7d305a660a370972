package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.zaldera.mail.designsystem.OneBWindowControls
import com.zaldera.mail.designsystem.WindowControlsKind
import com.zaldera.mail.ui.WindowChrome
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.window_close
import com.zaldera.mail.ui.resources.window_maximize
import com.zaldera.mail.ui.resources.window_minimize
import com.zaldera.mail.ui.resources.window_restore
import org.jetbrains.compose.resources.stringResource

// Frames the title bar content. Without the system title bar the frame handles pointer
// input and, when a window scope is available, also acts as the window drag area.
@Composable
private fun titleBarBox(
    system: Boolean,
    chrome: WindowChrome,
    m: Modifier,
    content: @Composable () -> Unit,
) {
    // With the system title bar, the frame adds no pointer handling of its own.
    if (system) {
        Box(m) { content() }
    } else {
        // The handler is rebuilt only when chrome changes, so recompositions with the same chrome
        // reuse it.
        val dragHandler = remember(chrome) { titleBarDragHandler(chrome) }
        // Keyed on chrome, so pointer handling restarts whenever a different chrome arrives.
        val dm = m.pointerInput(chrome, dragHandler)
        val scope = chrome.scope
        // Without a window scope there is no drag area, and only the pointer handler sees input.
        if (scope != null) {
            scope.WindowDraggableArea(dm) { content() }
        } else {
            Box(dm) { content() }
        }
    }
}

// Places the window control buttons with their localized labels.
@Composable
private fun titleBarControls(
    chrome: WindowChrome,
    buttons: List<SystemMenuAction>,
    kind: WindowControlsKind,
) {
    OneBWindowControls(
        kind = kind,
        isMaximized = chrome.isMaximized,
        onMinimize = chrome.minimize,
        onToggleMaximize = chrome.toggleMaximize,
        onClose = chrome.close,
        contentDescriptions =
            Triple(
                stringResource(Res.string.window_minimize),
                stringResource(Res.string.window_maximize),
                stringResource(Res.string.window_close),
            ),
        restoreLabel = stringResource(Res.string.window_restore),
        customButtons = buttons,
    )
}
