package com.zaldera.mail.ui.calm

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.ScreenerSender
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2_f_screener
import com.zaldera.mail.ui.resources.pf2_in_a_row
import com.zaldera.mail.ui.resources.pf2_pile_aside
import com.zaldera.mail.ui.resources.pf2_pile_later
import com.zaldera.mail.ui.resources.pf2d_waiting
import org.jetbrains.compose.resources.stringResource

/** Screener is "on" when the user enabled it in settings, the Pro module
 * is present, and that feature is unlocked. */
@Composable
fun screenerOn(): Boolean {
    val services = LocalServices.current
    // Without the Pro module or its screener this is always off, whatever the setting says.
    val screener = services.pro?.inbox?.screener ?: return false
    val settings by services.settings.values.collectAsState()
    // Both the feature unlock and the user's setting must hold.
    return proAllowed(ProFeature.SCREENER) && settings.inboxPro.screener
}

/**
 * One shared empty flow, so collectAsState keeps the same flow across recompositions when the
 * screener is absent.
 */
private val EMPTY_SENDERS = kotlinx.coroutines.flow.MutableStateFlow<List<ScreenerSender>>(emptyList())

/** Senders currently waiting for a decision (the screener's view). */
@Composable
fun screenerWaiting(): List<ScreenerSender> {
    val screener = LocalServices.current.pro?.inbox?.screener
    // With no screener the list is always empty.
    val flow = screener?.waiting ?: EMPTY_SENDERS
    val list by flow.collectAsState()
    return list
}

@Composable
fun calmTitle(v: SpecialView?): String? = when (v) {
    SpecialView.SCREENER -> stringResource(Res.string.pf2_f_screener)
    SpecialView.PILE_LATER -> stringResource(Res.string.pf2_pile_later)
    SpecialView.PILE_ASIDE -> stringResource(Res.string.pf2_pile_aside)
    SpecialView.IN_A_ROW -> stringResource(Res.string.pf2_in_a_row)
    SpecialView.WAITING -> stringResource(Res.string.pf2d_waiting)
    else -> null
}

/** Full-screen (non-list) bodies for the calm views. */
@Composable
fun CalmFullView(
    state: MainState,
    actions: com.zaldera.mail.ui.main.MailActions,
    modifier: Modifier,
) {
    // Other views get an empty Box that still takes the modifier.
    when (state.special) {
        SpecialView.SCREENER -> ScreenerView(state, modifier)
        SpecialView.IN_A_ROW -> InARowView(state, actions, modifier)
        else -> Box(modifier)
    }
}
