/*
 * Draws the rows and date-group headers of the conversation list inside a Compose lazy list, and
 * supplies the list's item keys, content type, hover tracking and context-menu placement. Rows
 * read selection, removal flags and hover from the shared MainState. The pointer helpers write a
 * selection and a ContextMenuRequest back into that state. Headers flip their group's entry in
 * state.collapsedGroups.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.ReturnedItem
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.ui.common.DateGroup
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.group_older
import com.zaldera.mail.ui.resources.group_this_week
import com.zaldera.mail.ui.resources.group_today
import com.zaldera.mail.ui.resources.group_yesterday
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
private fun LazyItemScope.messageListRow(
    back: List<Conversation>, state: MainState, unified: Boolean, accountColors: Map<AccountId, Color>,
    sentView: Boolean, ownAddresses: Set<String>, myName: String, actions: MailActions, settings: State<AppSettings>,
    backById: Map<ConversationId, ReturnedItem>,
    i: Int,
) {
    // Precondition: i must be a valid index into back, or this throws.
    val c = back[i]
    ConversationRow(
        conversation = c,
        selected = state.selected == c.id,
        // The first row and the selected row are shown focused.
        focused = i == 0 || state.selected == c.id,
        accountColor = if (unified) accountColors[c.accountId] else null,
        conversations = messageListSettings(settings).conversations,
        useRelativeDates = false,
        sentView = sentView,
        ownAddresses = ownAddresses,
        myName = myName,
        removing = state.removing[c.id] == true,
        showTrash = state.shot.hover == c.id,
        rowHovered = remember { { h: Boolean -> messageListFlag(h) } },
        // Click selects the conversation, passing the mark-read delay from the settings.
        onClick = remember(state, actions, c, settings) { { select(state, actions, c, messageListSettings(settings).markReadAfterSeconds) } },
        onDrag = remember { {} },
        onDismiss = null,
        // Right-click opens the context menu at the pointer position.
        onContextMenu = remember(state, c) { { pos: Offset -> messageListPointer(state, c, pos) } },
        actions = actions,
        // Chip text for a returned conversation; null when it has no returned item.
        draftBackground = backById[c.id]?.let { backChip(it) },
    )
}

@Composable
private fun LazyItemScope.messageListGroupHeader(group: DateGroup, collapsed: Boolean, state: MainState) {
    // getValue throws if a group has no entry in groupLabels.
    GroupHeader(stringResource(groupLabels.getValue(group)), expanded = !collapsed) {
        // Stores the inverse of the collapsed value seen at composition, so each tap toggles the
        // group.
        state.collapsedGroups[group] = !collapsed
    }
}

/**
 * Keys are conversation ids, which keeps a row's state attached to it when the list reorders;
 * Compose requires these keys to be unique.
 */
private fun messageListKey(items: List<Conversation>, index: Int): Any = items[index].id

/**
 * The index is ignored, so every item shares one content type and rows can reuse each other's
 * layouts.
 */
private fun messageListContentType(index: Int): Any = "row"

private fun messageListHoverChanged(rowHover: MutableState<ConversationId?>, c: Conversation, h: Boolean) {
    if (h) {
        rowHover.value = c.id
    } else if (rowHover.value == c.id) {
        rowHover.value = null
    }
}

/** Selects [c] and opens its context menu at [pos]. */
private fun messageListPointerMenu(state: MainState, c: Conversation, pos: Offset) {
    // The conversation is selected before the menu request is stored.
    state.selected = c.id
    // toInt truncates toward zero, so 12.7 becomes 12.
    state.contextMenu = ContextMenuRequest(c, IntOffset(pos.x.toInt(), pos.y.toInt()))
}

/** Label resource for each date group's sticky header. */
private val groupLabels: Map<DateGroup, org.jetbrains.compose.resources.StringResource> = mapOf(
    DateGroup.TODAY to Res.string.group_today,
    DateGroup.YESTERDAY to Res.string.group_yesterday,
    DateGroup.THIS_WEEK to Res.string.group_this_week,
    DateGroup.EARLIER_THIS_MONTH to Res.string.group_earlier_this_month,
    DateGroup.OLDER to Res.string.group_older,
)

/** Opens the context menu offset from [pos], unless a menu is already open. */
private fun messageListOffsetMenu(state: MainState, c: Conversation, pos: Offset) {
    if (state.contextMenu != null) return
    // For example, a pointer at (40.5, 100.2) places the menu at (200, 130).
    state.contextMenu = ContextMenuRequest(c, IntOffset(pos.x.toInt() + 160, pos.y.toInt() + 30))
}
