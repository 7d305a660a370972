package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round

import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.localServices
import com.zaldera.mail.ui.calm.PileHoverButtons
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_cmd_delete
import com.zaldera.mail.ui.resources.main_mark_read
import com.zaldera.mail.ui.resources.main_mark_unread
import com.zaldera.mail.ui.resources.main_unflag
import com.zaldera.mail.ui.resources.main_cmd_flag
import com.zaldera.mail.ui.resources.main_cmd_pin
import com.zaldera.mail.ui.resources.main_cmd_unpin
import com.zaldera.mail.ui.resources.pf1_snooze_cmd
import org.jetbrains.compose.resources.stringResource

// Hover action bar of a conversation row: delete, mark read, flag or pin, and snooze.
@Composable
private fun HoverActions(
    c: Conversation,
    hover: Float,
    actions: MailActions,
    modifier: Modifier,
) {
    // Hover at or below 0.01 composes nothing, so a faded-out bar leaves no invisible buttons that
    // could still take clicks.
    if (hover <= 0.01f) return
    val tokens = OneBTheme.colors
    // Opacity follows hover, so the bar fades with it.
    Row(modifier.alpha(hover), Arrangement.Start, Alignment.Top) {
        // One shared button factory keeps size, icon size and hover/pressed colors identical. It
        // is also passed to PileHoverButtons so pile buttons match.
        val btn: @Composable (icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) -> Unit =
            { icon, label, tint, onClick ->
                OneBIconButton(icon, label, onClick, size = 32.dp, iconSize = 20.dp,
                    tint = tint, hoverBackground = tokens.bgPressed, pressedBackground = tokens.stroke)
            }
        btn(FluentIcons.delete, stringResource(Res.string.main_cmd_delete), tokens.text2, { actions.delete(c) })
        btn(
            if (c.isUnread) FluentIcons.mailRead else FluentIcons.mailUnread,
            stringResource(if (c.isUnread) Res.string.main_mark_read else Res.string.main_mark_unread),
            tokens.text2, { actions.setSeen(c) }
        )
        // When piles are available, the pile buttons take the place of the stock Flag button.
        val services = localServices.current
        // Any missing link in pro, inbox or piles yields null and falls back to the Flag button.
        val piles = services.pro?.inbox?.piles
        if (piles != null) {
            PileHoverButtons(c, btn)
        } else {
            btn(
                if (c.flagged) FluentIcons.flagFilled else FluentIcons.flag,
                stringResource(if (c.flagged) Res.string.main_unflag else Res.string.main_cmd_flag),
                if (c.flagged) tokens.flag else tokens.text2, { actions.toggleFlag(c) }
            )
        }
        // With pro services and a main state, snooze takes the place of Pin.
        val main = localMainState.current
        // Snooze needs both pro services and a main state to receive the request. Missing either,
        // Pin is shown instead.
        if (services.pro != null && main != null) {
            var at by remember { mutableStateOf(IntOffset.Zero) }
            // Records the snooze button's window position on every layout. The click lambda reads
            // it when clicked, so the request carries the latest position. It stays IntOffset.Zero
            // until the first layout.
            Box(Modifier.onGloballyPositioned { at = it.positionInWindow().round() }) {
                btn(
                    ProIcons.snooze, stringResource(Res.string.pf1_snooze_cmd),
                    tokens.danger,
                    { main.setSnoozeRequest(SnoozeRequest(c, at)) },
                )
            }
        } else {
            btn(
                if (c.pinned) FluentIcons.pinFilled else FluentIcons.pin,
                stringResource(if (c.pinned) Res.string.main_cmd_unpin else Res.string.main_cmd_pin),
                tokens.text2, { actions.togglePin(c) }
            )
        }
    }
}
