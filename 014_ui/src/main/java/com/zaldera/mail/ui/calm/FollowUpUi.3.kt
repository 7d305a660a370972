package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBNavItem
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.compose.ComposeState
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView
import com.zaldera.mail.ui.reader.richText
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2d_chip
import com.zaldera.mail.ui.resources.pf2d_no_reminder
import com.zaldera.mail.ui.resources.pf2d_waiting
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

@Composable
fun RemindChip(st: ComposeState) {
    val services = LocalServices.current
    // Nothing is drawn when the follow-up service is absent or no plan is set for this draft.
    val fus = FollowUps.service() ?: return
    val plan = FollowUps.planOf(st)
    val p = plan.value ?: return
    val c = OneBTheme.colors; val ty = OneBTheme.typography
    // The due time in the text is worked out from this single reading of the clock and shown in
    // the clock's zone and the default locale.
    val now = services.clock.instant()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(c.accentTint, OneBShapes.l).padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(CalmIcons.Bell, null, size = 14.dp, tint = c.accentText)
        Spacer(Modifier.width(8.dp))
        OneBText(
            stringResource(
                Res.string.pf2d_chip,
                FollowUps.longWhen(fus.dueFor(now, p), services.clock.zone, Locale.getDefault()),
            ).richText(),
            Modifier.weight(1f).padding(vertical = 8.dp), ty.body, c.text2, maxLines = 2,
        )
        OneBIconButton(
            FluentIcons.dismiss, contentDescription = stringResource(Res.string.pf2d_no_reminder),
            onClick = remember(plan) { { plan.value = null } },
            size = 28.dp, iconSize = 14.dp,
        )
    }
}

@Composable
fun FollowNavItem(state: MainState, ) {
    // The nav item is left out entirely while follow-ups are off.
    if (!FollowUps.on()) return
    val items = FollowUps.items()
    OneBNavItem(
        stringResource(Res.string.pf2d_waiting), CalmIcons.Hourglass,
        selected = state.special == SpecialView.WAITING && state.search == null,
        onClick = remember(state) { { state.setSelected(null); state.openSpecial(SpecialView.WAITING) } },
        Modifier, count = items.size, true,
    )
}
