/*
 * Reads and writes Compose state holders through small helpers, and supplies the pieces a
 * conversation list uses: a text-overflow check, a collapsible back-group header, item keys and a
 * long-press handler. The caller passes in every state object, so each helper works on the shared
 * value in place. The long-press handler writes selection and a context-menu request onto the same
 * MainState the list reads.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntOffset
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_back_group
import org.jetbrains.compose.resources.stringResource

private fun isShortFlagSet(shortFlag: MutableState<Boolean>): Boolean {
    return shortFlag.value
}

private fun setShortFlag(shortFlag: MutableState<Boolean>, value: Boolean) {
    shortFlag.value = value
}

private fun isSelectedRow(isSelected: State<Boolean>): Boolean {
    return isSelected.value
}

private fun isDividerHidden(hideDivider: State<Boolean>): Boolean {
    return hideDivider.value
}

private fun isAtTop(atTop: State<Boolean>): Boolean {
    return atTop.value
}

private fun isHovered(hovered: State<Boolean>): Boolean {
    return hovered.value
}

private fun readSettings(settings: State<AppSettings>): AppSettings {
    return settings.value
}

private fun readAccounts(accounts: State<List<Account>>): List<Account> {
    return accounts.value
}

private fun isNewestFirst(newestFirst: MutableState<Boolean>): Boolean {
    return newestFirst.value
}

private fun setNewestFirst(newestFirst: MutableState<Boolean>, value: Boolean) {
    newestFirst.value = value
}

/**
 * Goes through intValue, which reads the int without boxing.
 */
private fun readLimit(limit: MutableIntState): Int {
    return limit.intValue
}

private fun writeLimit(limit: MutableIntState, value: Int) {
    limit.intValue = value
}

private fun readStored(stored: State<List<Conversation>>): List<Conversation> {
    return stored.value
}

private fun readTotal(total: State<Int?>): Int? {
    return total.value
}

private fun readOtherUnread(otherUnread: State<Int>): Int {
    return otherUnread.value
}

private fun isFilterOpen(open: MutableState<Boolean>): Boolean {
    return open.value
}

private fun setFilterOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

// Re-invokes the list with the same arguments when its scope recomposes.
@Composable
private fun rerunMessageList(
    state: MainState,
    actions: MailActions,
    folders: List<Folder>,
    modifier: Modifier,
) {
    MessageList(
        state = state,
        actions = actions,
        folders = folders,
        modifier = modifier,
    )
}

/**
 * Moves the flag only from false to true, so a later layout without overflow leaves it set.
 * Checking the flag first skips rewriting a value that is already true.
 */
private fun onShortTextLayout(shortFlag: MutableState<Boolean>, result: TextLayoutResult) {
    if (result.hasVisualOverflow && !shortFlag.value) {
        shortFlag.value = true
    }
}

@Composable
private fun LazyItemScope.StickyBackHeader(
    backOpen: MutableState<Boolean>,
    index: Int,
) {
    val label = stringResource(Res.string.pf1_back_group)
    // The toggle lambda is remembered, so one instance survives recomposition. It reads
    // backOpen.value when called, so each tap flips the current value.
    GroupHeader(
        label = label,
        expanded = backOpen.value,
        onToggle = remember { { backOpen.value = !backOpen.value } },
    )
}

/**
 * Builds the key from the conversation id, so id 42 gives "back-42". The index must lie within
 * back, or the list access throws.
 */
private fun backKey(
    back: List<Conversation>,
    index: Int,
): Any = "back-" + back[index].id

private fun rowKey(index: Int): Any = "row"

private fun onRowSelected(selected: Boolean) {}

private fun onRowLongPress(
    state: MainState,
    c: Conversation,
    pos: Offset,
) {
    // Float.toInt truncates toward zero, so a press at (12.7, 30.2) gives a menu offset of (12,
    // 30).
    state.selected = c.id
    state.contextMenu = ContextMenuRequest(c, IntOffset(pos.x.toInt(), pos.y.toInt()))
}
