package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBRibbonBigButton
import com.zaldera.mail.designsystem.OneBRibbonSmallButton
import com.zaldera.mail.designsystem.OneBRibbonStack
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_cmd_forward
import com.zaldera.mail.ui.resources.main_cmd_move
import com.zaldera.mail.ui.resources.main_cmd_new_folder
import com.zaldera.mail.ui.resources.main_cmd_reply
import com.zaldera.mail.ui.resources.main_cmd_reply_all
import com.zaldera.mail.ui.resources.main_cmd_rules
import org.jetbrains.compose.resources.stringResource

@Composable
private fun RowScope.classicRibbonReplyGroup(actions: MailActions, has: Boolean) {
    OneBRibbonBigButton(FluentIcons.arrowReply, stringResource(Res.string.main_cmd_reply), {
        actions.compose(ComposeMode.REPLY)
    }, enabled = has)
    OneBRibbonBigButton(
        FluentIcons.arrowReplyAll,
        stringResource(Res.string.main_cmd_reply_all),
        { actions.compose(ComposeMode.REPLY_ALL) },
        enabled = has,
    )
    OneBRibbonBigButton(FluentIcons.arrowForward, stringResource(Res.string.main_cmd_forward), {
        actions.compose(ComposeMode.FORWARD)
    }, enabled = has)
}

@Composable
private fun RowScope.classicRibbonMoveGroup(
    has: Boolean,
    moveMenu: @Composable OneBMenuScope.() -> Unit,
    soon: () -> Unit,
) {
    // Whether the move menu is shown
    val openState = remember { mutableStateOf(false) }
    Box {
        // Delegating to the remembered state keeps the flag across recompositions; a plain local
        // var would reset to false each time.
        var open by openState
        OneBRibbonBigButton(
            FluentIcons.folderArrowRight,
            stringResource(Res.string.main_cmd_move),
            { open = true },
            enabled = has,
            hasChevron = true,
        )
        // Any dismissal resets the flag, so the next Move click reopens the menu; its items come
        // entirely from `moveMenu`.
        OneBMenu(open, { open = false }, widthDp = 200.dp) { moveMenu() }
    }

    OneBRibbonStack {
        // Unlike Move, these two ignore `has` and stay enabled even when it is false; both run the
        // same `soon` callback.
        OneBRibbonSmallButton(FluentIcons.filter, stringResource(Res.string.main_cmd_rules), soon)
        OneBRibbonSmallButton(
            FluentIcons.folderAdd,
            stringResource(Res.string.main_cmd_new_folder),
            soon,
        )
    }
}
