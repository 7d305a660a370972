package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBDimens
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_rail_calendar
import com.zaldera.mail.ui.resources.main_rail_contacts
import com.zaldera.mail.ui.resources.main_rail_mail
import com.zaldera.mail.ui.resources.main_tip_settings
import com.zaldera.mail.ui.resources.main_coming_soon
import com.zaldera.mail.ui.settings.SettingsSection
import org.jetbrains.compose.resources.stringResource

/**
 * Vertical rail of fixed width and full height, with buttons centred horizontally and stacked from
 * the top.
 */
@Composable
private fun AppRail(state: MainState) {
    Column(
        modifier = Modifier.width(OneBDimens.appBarWidth).fillMaxHeight()
            .padding(top = 6.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Mail is always drawn active; nothing in state selects the active entry.
        RailButton(FluentIcons.mailFilled, stringResource(Res.string.main_rail_mail), null, active = true) {}
        Spacer(Modifier.height(4.dp))
        // Calendar and contacts are flagged soon and pass the coming-soon text where mail passes
        // null.
        RailButton(FluentIcons.calendarLtr, stringResource(Res.string.main_rail_calendar), stringResource(Res.string.main_coming_soon), soon = true) {}
        Spacer(Modifier.height(4.dp))
        RailButton(FluentIcons.people, stringResource(Res.string.main_rail_contacts), stringResource(Res.string.main_coming_soon), soon = true) {}
        // Pushes the settings button to the bottom of the rail.
        Spacer(Modifier.weight(1f))
        RailButton(FluentIcons.settings, stringResource(Res.string.main_tip_settings), null) {
            // Every press resets the section to ACCOUNTS, so settings reopen there even if another
            // section was shown last.
            state.settingsSection = SettingsSection.ACCOUNTS
        }
    }
}
