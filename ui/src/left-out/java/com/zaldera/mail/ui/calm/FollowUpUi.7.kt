/*
 * Draws a compact chip for a message row that shows the follow-up plan held in the caller's
 * MutableState and opens a menu to set or edit it, follow threads, or clear it. Nothing is drawn
 * unless FollowUps yields a service and reports on. Whether the plan is null switches the chip
 * between accent and neutral colors, and the label comes from the plan's day count. Only the
 * menu's open flag is local; clearing writes null back into the shared plan state.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.FollowUpPlan
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2d_clear_your
import com.zaldera.mail.ui.resources.pf2d_days
import com.zaldera.mail.ui.resources.pf2d_del_msg
import com.zaldera.mail.ui.resources.pf2d_edit
import com.zaldera.mail.ui.resources.pf2d_follow_threads
import com.zaldera.mail.ui.resources.pf2d_row_chip
import com.zaldera.mail.ui.resources.pf2d_row_chip_on
import com.zaldera.mail.ui.resources.pf2d_set
import com.zaldera.mail.ui.resources.pf2d_week
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

// ─── Thread-list row chip — vanishes when off ───

/** Compact reminder chip for a message row. */
@Composable
fun FollowRowChip(plan: MutableState<FollowUpPlan?>) {
    // With no service the chip renders nothing, so the menu actions below can use svc without null
    // checks.
    val svc = FollowUps.service() ?: return
    if (!FollowUps.on()) return
    val c = OneBTheme.colors
    val t = OneBTheme.typography
    // Local to this chip: true shows the menu, and the dismiss callback resets it.
    var open by remember { mutableStateOf(false) }
    val p = plan.value
    // Drives every accent-versus-neutral color choice in the chip.
    val active = p != null
    // A 7-day span reads as "week"; otherwise the day count, defaulting to 3.
    val state = p?.let {
        if (it.days == 7) stringResource(Res.string.pf2d_week)
        else pluralStringResource(Res.plurals.pf2d_days, it.days ?: 3, it.days ?: 3)
    }
    Box {
        val src = rememberSource()
        // Remembered so the same lambda is reused across recompositions instead of being rebuilt
        // each time.
        val onOpen = remember { { open = true } }
        Row(
            Modifier.height(34.dp)
                .clip(OneBShapes.M)
                .background(if (active) c.accentTint else Color.Transparent)
                .border(1.dp, if (active) c.accentStroke else c.stroke, OneBShapes.M)
                .fluentClickable(src, onClick = onOpen)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null description marks the icon as decorative, since the text carries the
            // meaning.
            OneBIcon(CalmIcons.bell, null, tint = if (active) c.accentText else c.text2, size = 14.dp)
            Spacer(Modifier.width(6.dp))
            // A non-null state is inserted into the "on" text, for example the week string when
            // days is 7; maxLines keeps the label inside the 34dp height.
            OneBText(
                if (state != null) stringResource(Res.string.pf2d_row_chip_on, state)
                else stringResource(Res.string.pf2d_row_chip),
                style = t.body, color = if (active) c.accentText else c.text, maxLines = 1,
            )
            Spacer(Modifier.width(4.dp))
            OneBIcon(FluentIcons.chevronDown, null, tint = c.text3, size = 12.dp)
        }
        val onDismiss = remember { { open = false } }
        // The menu is anchored below the chip at a fixed 360dp width and is shown while open is
        // true.
        OneBMenu(open, onDismiss, MenuAnchor.Below(), width = 360.dp) {
            // Passes the plan's subject, which is null when no plan is set.
            actionHeader(p?.subject, Res.string.pf2d_del_msg, null, null)
            Trow(if (p != null) CalmIcons.bell else CalmIcons.alarmPlus,
                if (p != null) stringResource(Res.string.pf2d_edit) else stringResource(Res.string.pf2d_set)) {
                // Setting and editing share this action. Either way the current plan is kept
                // until a new one is chosen, so the chip keeps its look if the picker is
                // dismissed.
                openMenuNonce.intValue++
            }
            // Only sets followThreads on the service; the plan state is left unchanged.
            Trow(CalmIcons.arrowRight, stringResource(Res.string.pf2d_follow_threads)) { svc.followThreads = true }
            // Offered only when a plan exists, in the error color.
            if (p != null) Trow(CalmIcons.cancel, stringResource(Res.string.pf2d_clear_your), color = OneBTheme.colors.err) {
                // Nulling the shared state returns the chip to its neutral look and the menu to
                // its set option.
                svc.clear(); plan.value = null
            }
        }
    }
}
