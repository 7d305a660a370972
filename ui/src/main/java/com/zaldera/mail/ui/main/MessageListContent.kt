package com.zaldera.mail.ui.main

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.ReturnedItem
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.common.DateGroup
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_back_group
import org.jetbrains.compose.resources.stringResource

/**
 * The rows of the message list: the "back from snooze" section on top, then one sticky header
 * per date group with its conversations below it. Collapsed sections keep only their header.
 * Keys are unique across the list: headers carry a "g-" prefix, returned rows a "back-" one.
 */
internal fun LazyListScope.messageListContent(
    back: List<Conversation>,
    backOpen: MutableState<Boolean>,
    groups: List<Pair<DateGroup, List<Conversation>>>,
    state: MainState,
    unified: Boolean,
    accountColors: Map<AccountId, Color>,
    sentView: Boolean,
    own: Set<String>,
    myName: String?,
    actions: MailActions,
    settings: AppSettings,
    backById: Map<ConversationId, ReturnedItem>,
    hovered: MutableState<String?>,
    folders: List<Folder>,
) {
    if (back.isNotEmpty()) {
        stickyHeader("g-back", contentType = "group") {
            GroupHeader(stringResource(Res.string.pf1_back_group), backOpen.value) { backOpen.value = !backOpen.value }
        }
        if (backOpen.value) {
            itemsIndexed(back, key = { _, c -> "back-" + c.id.value }, contentType = { _, _ -> "row" }) { i, c ->
                MessageRow(back, i, state, hovered, unified, accountColors, sentView, own, myName, folders, actions, settings, backById[c.id])
            }
        }
    }
    groups.forEach { (group, items) ->
        val collapsed = state.collapsedGroups[group] == true
        // The header stays while its group is collapsed, so the group can be opened again.
        stickyHeader("g-$group", contentType = "group") {
            GroupHeader(stringResource(groupLabels.getValue(group)), !collapsed) {
                state.collapsedGroups[group] = !collapsed
            }
        }
        if (!collapsed) {
            itemsIndexed(items, key = { _, c -> c.id.value }, contentType = { _, _ -> "row" }) { i, _ ->
                MessageRow(items, i, state, hovered, unified, accountColors, sentView, own, myName, folders, actions, settings, null)
            }
        }
    }
}

/** A conversation row and, when its thread is open, the thread's messages under it. */
@Composable
private fun LazyItemScope.MessageRow(
    items: List<Conversation>,
    index: Int,
    state: MainState,
    hovered: MutableState<String?>,
    unified: Boolean,
    accountColors: Map<AccountId, Color>,
    sentView: Boolean,
    own: Set<String>,
    myName: String?,
    folders: List<Folder>,
    actions: MailActions,
    settings: AppSettings,
    returned: ReturnedItem?,
) {
    val c = items[index]
    val prev = items.getOrNull(index - 1)?.id
    // Derived, so a selection or hover change recomposes only the rows whose flag flips.
    val selected by remember(c.id) { derivedStateOf { state.selected == c.id } }
    // The divider is hidden next to a selected or hovered row; the first row has none to hide.
    val hideDivider by remember(c.id, prev) {
        derivedStateOf {
            prev != null && (state.selected == c.id || state.selected == prev ||
                hovered.value == c.id.value || hovered.value == prev.value)
        }
    }
    val open = state.openThreads[c.id] == true
    val onClick = { select(state, actions, c, settings.markReadAfterSeconds) }
    Column(
        Modifier.animateItem(
            fadeInSpec = tween(OneBTheme.motion.normal, easing = OneBMotion.EasyEase),
            placementSpec = tween(OneBTheme.motion.gentle, easing = OneBMotion.Decelerate),
            fadeOutSpec = tween(OneBTheme.motion.normal, easing = OneBMotion.EasyEase),
        ),
        horizontalAlignment = Alignment.Start,
    ) {
        ConversationRow(
            c = c,
            selected = selected,
            hideDivider = hideDivider,
            accountColor = if (unified) accountColors[c.accountId] else null,
            threaded = settings.conversations,
            open = open,
            sentView = sentView,
            own = own,
            myName = myName,
            removing = state.removing[c.id] == true,
            forceHover = state.shot.hover == c.id,
            onHover = { h ->
                // A late exit from the previous row must not clear the row just entered.
                if (h) hovered.value = c.id.value else if (hovered.value == c.id.value) hovered.value = null
            },
            onClick = onClick,
            onToggleThread = { if (open) state.openThreads.remove(c.id) else state.openThreads[c.id] = true },
            onContextMenu = { pos ->
                state.selected = c.id
                state.contextMenu = ContextMenuRequest(c, IntOffset(pos.x.toInt(), pos.y.toInt()))
            },
            // Screenshot mode opens the menu on the preselected row once it is placed.
            onPlaced = if (state.shot.menu && state.shot.select == c.id) {
                { pos: Offset ->
                    if (state.contextMenu == null) {
                        state.contextMenu = ContextMenuRequest(c, IntOffset(pos.x.toInt() + 160, pos.y.toInt() + 30))
                    }
                }
            } else null,
            actions = actions,
            chip = returned?.let { backChip(it) },
        )
        // Replies in the thread select their conversation.
        ThreadKids(c, open, own, myName, folders, onClick)
    }
}
