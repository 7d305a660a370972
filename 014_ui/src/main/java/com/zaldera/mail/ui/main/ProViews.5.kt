package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBRibbonCommand
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.common.ProUpsellMenu
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.common.proBadgeVisible
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_snooze_cmd
import com.zaldera.mail.ui.settings.SettingsSection
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

@Composable
fun SnoozeRibbonButton(state: MainState, actions: MailActions) {
    val selEnabled = state.selected != null
    val preview = proAllowed(ProFeature.SNOOZE)
    val proBadge = proBadgeVisible(ProFeature.SNOOZE)
    // One flag serves both menus and also drives the command's selected highlight.
    var open by remember { mutableStateOf(false) }
    val sel = actions.selection
    // Keyed on Unit, so this runs once when the button enters composition. A missing property
    // becomes an empty string, which never matches the prefix.
    LaunchedEffect(Unit) {
        val shotDir = System.getProperty("onebmail.shotPro") ?: ""
        if (shotDir.startsWith("snz-")) { delay(900); open = true }
    }
    Box {
        // Without the feature the button stays enabled with no selection, so the upsell menu can
        // still be opened.
        OneBRibbonCommand(
            ProIcons.Snooze, stringResource(Res.string.pf1_snooze_cmd), { open = true },
            enabled = selEnabled || !preview, selected = open, hasMenu = true,
            proMark = if (proBadge) { { ProBadge() } } else null,
        )
        if (preview) {
            OneBMenu(open, { open = false }, anchor = MenuAnchor.Below(), minWidth = 360.dp) {
                snoozeMenuContent(sel, actions, state, this)
            }
        } else {
            // The upgrade action switches settings to the PRO section.
            ProUpsellMenu(open, ProFeature.SNOOZE, { open = false }, { state.settingsSection = SettingsSection.PRO })
        }
    }
}
