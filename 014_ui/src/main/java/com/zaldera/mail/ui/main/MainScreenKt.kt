package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.designsystem.OneBToast
import com.zaldera.mail.designsystem.OneBTone
import com.zaldera.mail.designsystem.ToastAction
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_close
import com.zaldera.mail.ui.resources.main_cmd_undo
import com.zaldera.mail.ui.settings.SettingsSection
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ToastHost(state: MainState, actions: MailActions, modifier: Modifier) {
    // 最后一个非空消息：消息置 null 时保留它以供淡出，下一回新消息覆盖之。
    val last = remember { mutableStateOf<ToastMessage?>(null) }
    // Copying the message during composition keeps it after state.toast turns null, so the toast
    // can fade out with its text intact.
    state.toast?.let { last.value = it }
    val msg = last.value ?: return
    OneBToast(
        visible = state.toast != null,
        text = msg.text,
        actionLabel = if (msg.undo != null) stringResource(Res.string.main_cmd_undo) else null,
        onAction = { actions.undo() },
        onDismiss = { state.toast = null },
        dismissLabel = stringResource(Res.string.main_close),
        tone = if (msg.info) OneBTone.Info else OneBTone.Success,
        message = msg.detail,
        extraActions = msg.extra.map { (label, run) ->
            ToastAction(label) { state.toast = null; run() }
        },
        modifier = modifier,
    )
}

// ---- 快捷键 ----

/**
 * [typing] 为真时跳过邮件操作类单键（Del/退格/Insert 及 Ctrl+Z/Q/U），免得
 * 在整页不可编辑的文本区内误删邮件；Delete 与退格在该区多为删文字。
 */
private fun handleKey(
    e: KeyEvent,
    state: MainState,
    actions: MailActions,
    searchFocus: FocusRequester,
    sync: () -> Unit,
): Boolean {
    // Only key-down acts, so one press fires one action.
    if (e.type != KeyEventType.KeyDown) return false
    // 设置 / 右键菜单打开时忽略全局快捷键，也让 Compose 把 ESC 等留给底下的弹窗。
    if (state.settingsSection != null || state.contextMenu != null) return false
    val ctrl = e.isCtrlPressed
    val shift = e.isShiftPressed
    // ---- 显式绑定（无视打字 / 阅读态） ----
    when {
        ctrl && e.key == Key.N -> { actions.compose(ComposeMode.NEW); return true }
        // Ctrl+Shift+R must stay above Ctrl+R, because the first matching branch wins and Ctrl+R
        // would otherwise also catch the shifted press.
        ctrl && shift && e.key == Key.R -> { actions.compose(ComposeMode.REPLY_ALL); return true }
        ctrl && e.key == Key.R -> { actions.compose(ComposeMode.REPLY); return true }
        ctrl && e.key == Key.F -> { actions.compose(ComposeMode.FORWARD); return true }
        // requestFocus can throw when the requester is not attached to a field, so a failure is
        // swallowed and the key still counts as handled.
        ctrl && e.key == Key.E -> { runCatching { searchFocus.requestFocus() }; return true }
        ctrl && e.key == Key.Comma -> { state.settingsSection = SettingsSection.ACCOUNTS; return true }
        // 界面缩放（仿浏览器 Ctrl + =/-/0）
        ctrl && (e.key == Key.Plus || e.key == Key.Equals || e.key == Key.NumPadAdd) -> { state.zoomUi(+1); return true }
        ctrl && (e.key == Key.Minus || e.key == Key.NumPadSubtract) -> { state.zoomUi(-1); return true }
        ctrl && (e.key == Key.Zero || e.key == Key.NumPad0) -> { state.zoomUi(0); return true }
        e.key == Key.F9 -> { sync(); return true }
        // ---- 修饰键位（非打字态） ----
        state.typing -> return false
        ctrl && e.key == Key.Z -> { actions.undo(); return true }
        ctrl && e.key == Key.Q -> { actions.setSeen(seen = true); return true }
        ctrl && e.key == Key.U -> { actions.setSeen(seen = false); return true }
        e.key == Key.Delete -> { actions.delete(); return true }
        e.key == Key.Backspace -> { actions.archive(); return true }
        e.key == Key.Insert -> { actions.toggleFlag(); return true }
        // Esc 关闭内嵌撰写
        e.key == Key.Escape && state.compose != null && state.compose?.inWindow != true -> {
            state.closeCompose(); return true
        }
        e.key == Key.DirectionDown || e.key == Key.DirectionUp -> {
            val rows = state.visibleRows
            if (rows.isEmpty()) return false
            val sel = state.selected
            val idx = rows.indexOfFirst { it.id == sel }
            // An unselected list gives idx -1, so Down lands on row 0; at the ends the index is
            // clamped, e.g. with 5 rows Down from index 4 stays on 4.
            val next = if (e.key == Key.DirectionDown) (idx + 1).coerceAtMost(rows.lastIndex)
            else if (idx < 0) 0 else (idx - 1).coerceAtLeast(0)
            val target = rows[next]
            state.selected = target.id
            // 列表导航时关掉内嵌撰写。
            if (state.compose?.inWindow == false) state.closeCompose()
            // Moving onto an unread row marks it read.
            if (target.isUnread) actions.setSeen(target, true)
            // A counter rather than a flag, so each move requests a scroll even when the same row
            // stays selected.
            state.scrollToSelection++
            return true
        }
    }
    return false
}
