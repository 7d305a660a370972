package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.zaldera.mail.designsystem.OneBDimens
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.WindowControlsKind
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.WindowChrome
import com.zaldera.mail.ui.common.WindowDecor

/**
 * Window title bar: a full-size drag area underneath, with left, centre and right
 * sections laid out on top of it by [TitleLayout].
 */
@Composable
fun TitleBar(
    chrome: WindowChrome,
    state: MainState,
    context: String,
    searchFocus: FocusRequester,
    minimal: Boolean = false,
) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    val settings by services.settings.values.collectAsState()
    val scope = rememberCoroutineScope()
    // With the system title bar selected, no app-drawn window buttons are laid out.
    val system = WindowDecor.systemTitleBar(settings)
    val layout = if (system) null else WindowDecor.buttons
    // Handed to the left section so its content can drag the window too.
    val drag: @Composable (Modifier, @Composable () -> Unit) -> Unit = { modifier, content ->
        TitleBarDragArea(system, chrome, modifier, content)
    }
    val controls: @Composable (List<*>, WindowControlsKind) -> Unit = { buttons, kind ->
        TitleBarControls(chrome, buttons, kind)
    }
    // With the system title bar, layout is null, so the left side counts as having no buttons and
    // takes the non-zero inset.
    val leftButtons = layout?.left ?: emptyList()
    Box(Modifier.fillMaxWidth().height(OneBDimens.titleBarHeight)) {
        // Drawn first so the sections laid over it sit on top. Any empty space between them still
        // falls through to this full-size drag area.
        drag(Modifier.fillMaxSize()) {}
        // The left inset is zero only when window buttons already occupy the left edge.
        TitleLayout(
            if (leftButtons.isEmpty()) 14 else 0,
            { TitleBarLeft(leftButtons, controls, drag, system, colors, minimal, context, services, state) },
            { TitleBarCenter(minimal, state, searchFocus) },
            { TitleBarRight(minimal, scope, services, colors, state, layout, controls, settings) },
        )
    }
}
