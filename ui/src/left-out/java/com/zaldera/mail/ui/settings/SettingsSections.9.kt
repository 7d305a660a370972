/*
 * Renders two settings sections, reading and notifications, each a title followed by on/off rows.
 * Both read the shared services from LocalServices and collect their settings flow as Compose
 * state, so every switch shows the stored value. A tap launches a coroutine that hands the new
 * value to the matching services setter and does not wait for it.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b1_close_to_tray
import com.zaldera.mail.ui.resources.b1_close_to_tray_sub
import com.zaldera.mail.ui.resources.settings_mark_read
import com.zaldera.mail.ui.resources.settings_mark_read_sub
import com.zaldera.mail.ui.resources.settings_notifications
import com.zaldera.mail.ui.resources.settings_notifications_lead
import com.zaldera.mail.ui.resources.settings_opt_newest
import com.zaldera.mail.ui.resources.settings_opt_newest_sub
import com.zaldera.mail.ui.resources.settings_opt_notifications
import com.zaldera.mail.ui.resources.settings_opt_notifications_sub
import com.zaldera.mail.ui.resources.settings_reading
import com.zaldera.mail.ui.resources.settings_reading_lead
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun ReadingSection() {
    val services = LocalServices.current
    // Because collectAsState takes no initial value, values is a StateFlow. Each emission
    // recomposes this section with the latest settings object.
    val settings by services.settings.values.collectAsState()
    // This scope is tied to the composition, so setter coroutines still running are cancelled if
    // the section leaves the screen.
    val scope = rememberCoroutineScope()
    SectionTitle(
        stringResource(Res.string.settings_reading),
        stringResource(Res.string.settings_reading_lead),
    )
    ToggleRow(
        icon = FluentIcons.mailRead,
        title = stringResource(Res.string.settings_mark_read),
        sub = stringResource(Res.string.settings_mark_read_sub),
    ) {
        // The switch keeps no local state. It moves to the new position only after the settings
        // flow emits the changed markReadOnOpen, so a setter that fails or never emits leaves it
        // where it was.
        Switch(
            checked = settings.markReadOnOpen,
            onCheckedChange = { scope.launch { services.setMarkReadOnOpen(it) } },
        )
    }
    ToggleRow(
        icon = FluentIcons.arrowSortDownLines,
        title = stringResource(Res.string.settings_opt_newest),
        sub = stringResource(Res.string.settings_opt_newest_sub),
    ) {
        Switch(
            checked = settings.newestFirst,
            onCheckedChange = { scope.launch { services.setNewestFirst(it) } },
        )
    }
}

@Composable
fun NotificationsSection() {
    val services = LocalServices.current
    // Each section collects the flow separately, so either one can be shown without the other.
    val settings by services.settings.values.collectAsState()
    val scope = rememberCoroutineScope()
    SectionTitle(
        stringResource(Res.string.settings_notifications),
        stringResource(Res.string.settings_notifications_lead),
    )
    ToggleRow(
        icon = FluentIcons.alert,
        title = stringResource(Res.string.settings_opt_notifications),
        sub = stringResource(Res.string.settings_opt_notifications_sub),
    ) {
        Switch(
            checked = settings.notifications,
            onCheckedChange = { scope.launch { services.setNotifications(it) } },
        )
    }
    ToggleRow(
        icon = FluentIcons.desktop,
        title = stringResource(Res.string.b1_close_to_tray),
        sub = stringResource(Res.string.b1_close_to_tray_sub),
    ) {
        // This follows the same pattern as the switches above: checked reflects closeToTray from
        // the collected settings, and a change goes through setCloseToTray in the composition
        // scope.
        Switch(
            checked = settings.closeToTray,
            onCheckedChange = { scope.launch { services.setCloseToTray(it) } },
        )
    }
}
