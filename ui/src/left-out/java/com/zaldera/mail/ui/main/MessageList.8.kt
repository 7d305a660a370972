package com.zaldera.mail.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.ui.common.DateGroup
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_filter_all
import com.zaldera.mail.ui.resources.main_filter_attachments
import com.zaldera.mail.ui.resources.main_filter_flagged
import com.zaldera.mail.ui.resources.main_filter_unread
import org.jetbrains.compose.resources.stringResource

// Fills the lazy list with the back entries and the date groups. The headers and rows are
// drawn by these composable helpers of this file:
//
// backGroupHeader(backOpen: MutableState<Boolean>, scope: LazyItemScope, index: Int)
// backItemKey(back: List<MessageItem>, index: Int): Any
// backItemType(index: Int): Any
// backItem(back, state, unified, accountColors, sentView, ownAddresses, myName, actions, settings, backById, scope: LazyItemScope, index: Int)
// dateGroupHeader(group: DateGroup, collapsed: Boolean, state: MainState, scope: LazyItemScope, index: Int)
// dateGroupItemKey(items: List<MessageItem>, index: Int): Any
// dateGroupItemType(index: Int): Any
// dateGroupItem(items, state, rowHover, unified, accountColors, sentView, ownAddresses, myName, actions, settings, folders, scope: LazyItemScope, index: Int)
private fun LazyListScope.messageListItems(
    back: List<MessageItem>,
    backOpen: MutableState<Boolean>,
    groups: List<Pair<DateGroup, List<MessageItem>>>,
    state: MainState,
    unified: Boolean,
    accountColors: Map<String, Color>,
    sentView: Boolean,
    ownAddresses: Set<String>,
    myName: String,
    actions: MailActions,
    settings: State<AppSettings>,
    backById: Map<String, MessageItem>,
    rowHover: MutableState<String?>,
    folders: List<Folder>,
) {
    if (back.isNotEmpty()) {
        stickyHeader("g-back", contentType = "group") { backGroupHeader(backOpen, this, it) }
        // The back header is always shown while back has entries, and only its rows depend on
        // backOpen.
        if (backOpen.value) {
            items(back.size, key = { backItemKey(back, it) }, contentType = { backItemType(it) }) { i ->
                backItem(back, state, unified, accountColors, sentView, ownAddresses, myName, actions, settings, backById, this, i)
            }
        }
    }
    groups.forEach { (label, items) ->
        val hidden = state.collapsedGroups[label] == true
        // Keys must be unique across the whole lazy list, so group headers carry a "g-" prefix.
        // The header stays even when the group is collapsed, so it can be reopened.
        stickyHeader("g-$label", contentType = "group") { dateGroupHeader(label, hidden, state, this, it) }
        if (!hidden) {
            items(items.size, key = { dateGroupItemKey(items, it) }, contentType = { dateGroupItemType(it) }) { i ->
                dateGroupItem(items, state, rowHover, unified, accountColors, sentView, ownAddresses, myName, actions, settings, folders, this, i)
            }
        }
    }
}

@Composable
private fun OneBMenuScope.filterMenuItems(state: MainState) {
    listOf(
        ListFilter.ALL to Res.string.main_filter_all,
        ListFilter.UNREAD to Res.string.main_filter_unread,
        ListFilter.FLAGGED to Res.string.main_filter_flagged,
        ListFilter.ATTACHMENTS to Res.string.main_filter_attachments,
    ).forEach { (f, label) ->
        OneBMenuItem(
            stringResource(label),
            onClick = remember(state, f) { { state.listFilter = f } },
            selected = state.listFilter == f,
        )
    }
}

private fun GraphicsLayerScope.emptyListGraphicsLayer(shown: Animatable<Float, *>) {
    alpha = shown.value
    // Worked example: shown at 0 gives alpha 0 and an 8dp downward offset, at 0.5 gives alpha 0.5
    // and 4dp, and at 1 gives full opacity with no offset.
    translationY = (1f - shown.value) * 8.dp.toPx()
}
