/*
 * Renders one conversation row for a lazy list index, resolving its account, selection and short
 * date, and hands TableRow callbacks that update the shared MainState.
 */
package com.zaldera.mail.ui.theme

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.ui.common.DateFormats
import com.zaldera.mail.ui.main.ContextMenuRequest
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState

/** Item content of the conversation table's lazy list: one table row per conversation. */
class TableListItemContent(
    private val items: List<Conversation>,
    private val accountById: Map<AccountId, Account>,
    private val state: MainState,
    private val colors: OneBColors,
    private val unified: Boolean,
    private val sentView: Boolean,
    private val formats: DateFormats,
    private val settings: State<AppSettings>,
    private val actions: MailActions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val c = items[index]
        val account = accountById[c.accountId]
        val selected = state.selected == c.id
        val accountName = account?.displayName.orEmpty()
        // An account missing from accountById yields an empty name and text4; otherwise the enum
        // ordinal of its colour picks the palette entry.
        val accountColor = account?.let { colors.account(it.color.ordinal) } ?: colors.text4
        val date = formats.short(c.date)
        // Marks an unread conversation seen right away only when the mark-read delay is 0; any
        // other value leaves it unread here.
        val onClick = {
            state.selected = c.id
            // A compose that is not in its own window is closed when another conversation is selected.
            if (state.compose?.inWindow == false) state.closeCompose()
            if (c.isUnread && settings.value.markReadAfterSeconds == 0) actions.setSeen(c, true)
            Unit
        }
        // Selects the row and requests a context menu at the pointer, truncating toward zero:
        // (12.7, 40.2) becomes (12, 40).
        val onContextMenu = { pos: Offset ->
            state.selected = c.id
            state.contextMenu = ContextMenuRequest(c, IntOffset(pos.x.toInt(), pos.y.toInt()))
            Unit
        }
        TableRow(c, selected, accountName, accountColor, unified, sentView, date, onClick, onContextMenu)
    }
}
