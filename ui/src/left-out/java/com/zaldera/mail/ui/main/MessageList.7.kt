/*
 * Renders one entry of a lazy conversation list as a column holding the conversation row and,
 * beneath it, its nested reply thread, animated when items appear, move or leave. Per-row flags
 * are read from the shared MainState (selected, openThreads, removing, shot) and from the rowHover
 * state that all rows share. Row and thread clicks both go through select with the current
 * mark-read delay.
 */
package com.zaldera.mail.ui.main

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBTheme

/** A conversation row plus, when it's open, its reply thread nested underneath. */
@Composable
private fun LazyItemScope.MessageRow(
	items: List<Conversation>,
	index: Int,
	state: MainState,
	rowHover: MutableState<ConversationId?>,
	unified: Boolean,
	accountColors: Map<AccountId, Color>,
	sentView: Boolean,
	ownAddresses: Set<String>,
	myName: String,
	folders: List<Folder>,
	actions: MailActions,
	settingsState: State<AppSettings>,
) {
	val c = items[index]
	// Null for the first row, so the divider is never hidden at index 0.
	val prev = items.getOrNull(index - 1)?.id

	// Keyed on c.id so a reused slot tracks its new conversation; derivedStateOf recomposes only
	// when this row's own result flips.
	val isSelectedRow by remember(c.id) { derivedStateOf { state.selected == c.id } }
	// The divider is hidden next to a selected or hovered row.
	val hideDividerRow by remember(c.id, prev) {
		// Keyed on c.id and prev because the lambda captures both. With row 3 selected, rows 3 and
		// 4 both read true, since row 4's prev is row 3.
		derivedStateOf { prev != null && (state.selected == c.id || state.selected == prev || rowHover.value == c.id || rowHover.value == prev) }
	}
	// A missing key reads as closed, which is why the toggle removes the key instead of storing
	// false.
	val isOpen = state.openThreads[c.id] == true
	Column(Modifier.animateItem(
		fadeInSpec = tween(OneBTheme.motion.normal, easing = OneBMotion.EasyEase),
		placementSpec = tween(OneBTheme.motion.gentle, easing = OneBMotion.Decelerate),
		fadeOutSpec = tween(OneBTheme.motion.normal, easing = OneBMotion.EasyEase),
	), horizontalAlignment = Alignment.Start) {
	ConversationRow(
		c, isSelected = isSelectedRow, hideDivider = hideDividerRow,
		swatch = if (unified) accountColors[c.accountId] else null,
		settings = settingsState.value.conversations,
		isOpen = isOpen,
		sentView = sentView, ownAddresses = ownAddresses, myName = myName,
		removing = state.removing[c.id] == true,
		isShotRow = state.shot.hover == c.id,
		onSetShot = { v -> onRowHover(rowHover, c, v) },
		onOpen = { select(state, actions, c, settingsState.value.markReadAfterSeconds) },
		onToggleThread = { if (isOpen) state.openThreads.remove(c.id) else state.openThreads[c.id] = true },
		onRowPos = { pos -> onRowPosition(state, c, pos) },
		// Only the row the menu is open on reports its menu position.
		onMenuPos = if (state.shot.menu && state.shot.select == c.id) { { pos: Offset -> onMenuPosition(state, c, pos) } } else null,
		actions = actions,
	)
	// Opening from inside the thread selects the parent conversation c, with the same mark-read
	// delay as the row.
	ThreadKids(
		summary = c, expanded = isOpen,
		ownAddresses = ownAddresses, myName = myName, folders = folders,
	) { select(state, actions, c, settingsState.value.markReadAfterSeconds) }
	}
}
