package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.InboxProSettings
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.ScreenedOutTarget
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.calm.ScreenerSetupDialog
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_ups_see
import com.zaldera.mail.ui.resources.pf2_f_follow
import com.zaldera.mail.ui.resources.pf2_f_follow_sub
import com.zaldera.mail.ui.resources.pf2_f_piles
import com.zaldera.mail.ui.resources.pf2_f_piles_sub
import com.zaldera.mail.ui.resources.pf2_f_screener
import com.zaldera.mail.ui.resources.pf2_f_screener_sub
import com.zaldera.mail.ui.resources.pf2_f_trays
import com.zaldera.mail.ui.resources.pf2_f_trays_sub
import com.zaldera.mail.ui.resources.pf2_set_out_folder
import com.zaldera.mail.ui.resources.pf2_set_out_junk
import com.zaldera.mail.ui.resources.pf2_set_out_trash
import com.zaldera.mail.ui.resources.pf2_set_title
import com.zaldera.mail.ui.resources.pf2a_setup_out
import com.zaldera.mail.ui.resources.pf2a_setup_remind
import com.zaldera.mail.ui.resources.pf2a_setup_when
import com.zaldera.mail.ui.resources.pf2a_setup_written
import com.zaldera.mail.ui.resources.pf2a_turn_on
import com.zaldera.mail.ui.resources.pf2d_days
import com.zaldera.mail.ui.resources.pf2d_week
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** Follow-up delays offered, in days. */
private val FOLLOW_DAYS = listOf(1, 2, 3, 7)

/**
 * The calm inbox settings: the Screener (turned on through its setup), where screened-out mail
 * goes and the reminder, the trays, and the default follow-up delay. Without Pro each feature
 * shows its badge and the way to Pro, and nothing can be changed.
 */
@Composable
fun InboxSection() {
    val services = LocalServices.current
    val main = LocalMainState.current
    SectionTitle(stringResource(Res.string.pf2_set_title), null)
    val inbox = services.pro?.inbox ?: return
    val settings by services.settings.values.collectAsState()
    val scope = rememberCoroutineScope()
    val p = settings.inboxPro
    val update: (InboxProSettings.() -> InboxProSettings) -> Unit = { f ->
        scope.launch { services.settings.update { it.copy(inboxPro = it.inboxPro.f()) } }
    }
    // All calm features unlock together with the licence.
    if (!proAllowed(ProFeature.SCREENER)) {
        ToggleRow(CalmIcons.Screener, stringResource(Res.string.pf2_f_screener), stringResource(Res.string.pf2_f_screener_sub)) { ProBadge() }
        ToggleRow(CalmIcons.Receipt, stringResource(Res.string.pf2_f_trays), stringResource(Res.string.pf2_f_trays_sub)) { ProBadge() }
        ToggleRow(CalmIcons.ReplyLater, stringResource(Res.string.pf2_f_piles), stringResource(Res.string.pf2_f_piles_sub)) { ProBadge() }
        ToggleRow(CalmIcons.Bell, stringResource(Res.string.pf2_f_follow), stringResource(Res.string.pf2_f_follow_sub)) { ProBadge() }
        OneBButton(
            stringResource(Res.string.pf1_ups_see), { main?.settingsSection = SettingsSection.PRO },
            Modifier.padding(top = 8.dp), style = OneBButtonStyle.Primary,
        )
        return
    }

    // Screener: turning it on goes through its setup; turning it off is immediate.
    var setup by remember { mutableStateOf(false) }
    ToggleRow(CalmIcons.Screener, stringResource(Res.string.pf2_f_screener), stringResource(Res.string.pf2_f_screener_sub)) {
        when {
            inbox.screener == null -> {}
            p.screener -> OneBSwitch(true, { v -> if (!v) update { copy(screener = false) } })
            else -> OneBButton(stringResource(Res.string.pf2a_turn_on), { setup = true }, style = OneBButtonStyle.Primary)
        }
    }
    if (setup) ScreenerSetupDialog { setup = false }
    if (p.screener) {
        ToggleRow(CalmIcons.PersonNo, stringResource(Res.string.pf2a_setup_written), null) {
            OneBSwitch(p.letInWritten, { v -> update { copy(letInWritten = v) } })
        }
        ToggleRow(CalmIcons.Bell, stringResource(Res.string.pf2a_setup_when),
            stringResource(Res.string.pf2a_setup_remind, p.screenerRemind ?: "09:00")) {
            OneBSwitch(p.screenerRemind != null, { v -> update { copy(screenerRemind = if (v) "09:00" else null) } })
        }
        SubTitle(stringResource(Res.string.pf2a_setup_out))
        val targets = ScreenedOutTarget.entries
        OneBSegmented(
            options = targets.map {
                stringResource(
                    when (it) {
                        ScreenedOutTarget.FOLDER -> Res.string.pf2_set_out_folder
                        ScreenedOutTarget.JUNK -> Res.string.pf2_set_out_junk
                        ScreenedOutTarget.TRASH -> Res.string.pf2_set_out_trash
                    },
                )
            },
            selected = targets.indexOf(p.screenedOutTo),
            onSelect = { i -> update { copy(screenedOutTo = targets[i]) } },
            modifier = Modifier.padding(bottom = 18.dp),
        )
    }

    ToggleRow(CalmIcons.Receipt, stringResource(Res.string.pf2_f_trays), stringResource(Res.string.pf2_f_trays_sub)) {
        OneBSwitch(p.trays, { v -> update { copy(trays = v) } })
    }

    if (inbox.followUps != null) {
        ToggleRow(CalmIcons.Bell, stringResource(Res.string.pf2_f_follow), stringResource(Res.string.pf2_f_follow_sub)) {}
        OneBSegmented(
            options = FOLLOW_DAYS.map { d ->
                if (d == 7) stringResource(Res.string.pf2d_week) else pluralStringResource(Res.plurals.pf2d_days, d, d)
            },
            selected = FOLLOW_DAYS.indexOf(p.followDays),
            onSelect = { i -> update { copy(followDays = FOLLOW_DAYS[i]) } },
            modifier = Modifier.padding(bottom = 18.dp),
        )
    }
}
