package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBChevron
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import org.jetbrains.compose.resources.stringResource

// Selects a conversation, closes an inline (non-window) composer and marks the
// conversation read right away when no read delay is set.
private fun select(state: MainState, actions: MailActions, c: Conversation, markReadAfter: Int?) {
    state.selected = c.id
    // A composer in its own window stays open when the selection changes. Only an inline composer
    // is closed.
    if (state.compose != null && state.compose?.inWindow != true) {
        state.closeCompose()
    }
    // Only a delay of exactly zero marks the conversation read here. A null delay or any other
    // value leaves its read state unchanged.
    if (c.isUnread && markReadAfter == 0) {
        actions.setSeen(c, true)
    }
}

@Composable
private fun FilterButton(state: MainState) {
    // Remembered so the menu stays open across recompositions.
    val open = remember { mutableStateOf(false) }
    Box {
        OneBIconButton(
            icon = FluentIcons.filter,
            contentDescription = stringResource(Res.string.main_list_filter),
            onClick = { open.value = true },
            size = 32.dp,
            active = state.listFilter != ListFilter.ALL,
        )
        OneBMenu(open = open.value, onDismiss = { open.value = false }, width = 200.dp) {
            // Menu items follow the declaration order of ListFilter.
            ListFilter.entries.forEach { f ->
                OneBMenuItem(
                    label = stringResource(
                        when (f) {
                            // The when is exhaustive with no else branch, so adding a ListFilter
                            // entry will not compile until it gets a label here.
                            ListFilter.ALL -> Res.string.main_list_filterAll
                            ListFilter.UNREAD -> Res.string.main_list_filterUnread
                        },
                    ),
                    selected = state.listFilter == f,
                    onClick = { state.setListFilter(f) },
                )
            }
        }
    }
}

@Composable
private fun GroupHeader(
    label: String,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val colors = OneBTheme.colors
    val toggleInteraction = rememberSource()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(OneBTheme.density.groupHeight)
            .background(colors.bgCard.copy(alpha = 0.94f))
            .fluentClickable(interactionSource = toggleInteraction, onClick = onToggle)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBChevron(expanded = expanded)
        Spacer(Modifier.width(8.dp))
        // A single line keeps the label inside the fixed groupHeight row.
        OneBText(label, style = OneBTheme.typography.bodyStrong, color = colors.text, maxLines = 1)
    }
}
