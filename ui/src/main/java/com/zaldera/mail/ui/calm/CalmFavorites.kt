package com.zaldera.mail.ui.calm

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.designsystem.OneBNavItem
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.MainState
import org.jetbrains.compose.resources.stringResource

/**
 * The Calm Inbox “Favorites” strip: Screener, then Piles, Follow-ups, and the
 * trays themselves when they are shown as folders. Nothing is shown without the
 * Pro inbox.
 */
@Composable
public fun CalmFavorites(state: MainState) {
    val services = LocalServices.current
    if (services.pro?.inbox == null) return

    ScreenerNavItem(state)
    PileNavItems(state)
    FollowNavItem(state)

    // And the trays, when they are shown as folders.
    if (traysAsFolders()) {
        val inbox = MailboxSelector.Unified(FolderRole.INBOX)
        val unread = trayUnread(inbox, CalmList.inboxQuery(ConversationQuery(inbox), isInbox = true))
        Tray.entries.forEach { t ->
            OneBNavItem(
                label = stringResource(Trays.label(t)), icon = Trays.icon(t),
                selected = state.mailbox == inbox && state.special == null &&
                    state.search == null && state.tray == t,
                onClick = { state.open(inbox); state.tray = t; state.selected = null },
                count = unread[t] ?: 0, countMuted = t == Tray.IMPORTANT, height = 44.dp,
            )
        }
    }
}
