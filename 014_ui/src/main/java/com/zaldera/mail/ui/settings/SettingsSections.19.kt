package com.zaldera.mail.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.Density
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.RibbonMode
import com.zaldera.mail.core.api.TitleBarMode
import com.zaldera.mail.core.api.WindowControlsStyle
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.settings_controls_gnome
import com.zaldera.mail.ui.resources.settings_controls_windows
import com.zaldera.mail.ui.resources.settings_title_bar_integrated
import com.zaldera.mail.ui.resources.settings_title_bar_system
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource

// Switches and segmented controls of the aspect section; each writes its
// change back to the app settings through the shared update helper.

// region Aspect

@Composable
private fun AspectConversationsSwitch(
    scope: CoroutineScope, services: MailServices, settings: State<AppSettings>,
) {
    // The new value goes to updateAspect as a copy that changes only this field.
    val v = aspectSettings(settings).conversations
    OneBSwitch(v, { nv -> updateAspect(scope, services) { it.copy(conversations = nv) } })
}

@Composable
private fun AspectNewestFirstSwitch(
    scope: CoroutineScope, services: MailServices, settings: State<AppSettings>,
) {
    val v = aspectSettings(settings).newestFirst
    OneBSwitch(v, { nv -> updateAspect(scope, services) { it.copy(newestFirst = nv) } })
}

@Composable
private fun AspectFocusedInboxSwitch(
    scope: CoroutineScope, services: MailServices, settings: State<AppSettings>,
) {
    val v = aspectSettings(settings).focusedInbox
    OneBSwitch(v, { nv -> updateAspect(scope, services) { it.copy(focusedInbox = nv) } })
}

@Composable
private fun AspectAvatarsSwitch(
    scope: CoroutineScope, services: MailServices, settings: State<AppSettings>,
) {
    val a = aspectSettings(settings)
    // In compact density the switch reads as off whatever the stored value is.
    val v = a.showAvatars && a.density != Density.COMPACT
    // Toggling still stores showAvatars, so in compact density a tap changes the saved value while
    // the switch keeps showing off.
    OneBSwitch(v, { nv -> updateAspect(scope, services) { it.copy(showAvatars = nv) } })
}

@Composable
private fun AspectRibbonSwitch(
    scope: CoroutineScope, services: MailServices, settings: State<AppSettings>,
) {
    // Any ribbon mode other than CLASSIC shows as off, and turning the switch off always stores
    // SIMPLIFIED.
    val classic = aspectSettings(settings).ribbon == RibbonMode.CLASSIC
    OneBSwitch(classic, { nv ->
        updateAspect(scope, services) { it.copy(ribbon = if (nv) RibbonMode.CLASSIC else RibbonMode.SIMPLIFIED) }
    })
}

@Composable
private fun AspectTitleBarSegmented(
    scope: CoroutineScope, services: MailServices, settings: State<AppSettings>,
) {
    // List order fixes the indices: 0 is system and 1 is integrated, matching the mapping below
    // and in the callback.
    val options = listOf(
        stringResource(Res.string.settings_title_bar_system),
        stringResource(Res.string.settings_title_bar_integrated),
    )
    // Any title bar mode other than INTEGRATED selects index 0, and any chosen index other than 1
    // stores SYSTEM.
    val index = if (aspectSettings(settings).titleBar == TitleBarMode.INTEGRATED) 1 else 0
    OneBSegmented(options, index, { i ->
        updateAspect(scope, services) { it.copy(titleBar = if (i == 1) TitleBarMode.INTEGRATED else TitleBarMode.SYSTEM) }
    })
}

@Composable
private fun AspectWindowControlsSegmented(
    scope: CoroutineScope, services: MailServices, settings: State<AppSettings>,
) {
    val options = listOf(
        stringResource(Res.string.settings_controls_windows),
        stringResource(Res.string.settings_controls_gnome),
    )
    // Same scheme as the title bar: index 1 means GNOME and anything else reads and stores as
    // WINDOWS, so the options must stay in windows-then-gnome order.
    val index = if (aspectSettings(settings).windowControls == WindowControlsStyle.GNOME) 1 else 0
    OneBSegmented(options, index, { i ->
        updateAspect(scope, services) { it.copy(windowControls = if (i == 1) WindowControlsStyle.GNOME else WindowControlsStyle.WINDOWS) }
    })
}

// endregion
