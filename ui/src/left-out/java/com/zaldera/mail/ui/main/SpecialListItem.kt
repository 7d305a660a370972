/*
 * Renders one row of a scheduled or snoozed list. invoke takes the row at an index in items and
 * passes its conversation to ConversationRow, with selection and removal flags from MainState and
 * the account's accent color. Settings and accounts are read through State holders, so the row
 * recomposes when either changes. Only removal is wired to MainState; the open, snooze and delete
 * callbacks do nothing.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.common.ProTime
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

// Item content for the rows of a special-folder list (scheduled or snoozed).
internal class SpecialListItem(
    private val items: List<Any>,
    private val state: MainState,
    private val accountColors: Map<AccountId, Color>,
    private val view: SpecialView,
    private val own: Set<Address>,
    private val actions: MailActions,
    private val now: Instant?,
    private val zone: ZoneId?,
    private val locale: Locale?,
    private val settingsDelegate: State<Settings>,
    private val accountsDelegate: State<List<Account>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each element of items must be a SpecialRow; any other type makes this cast throw.
        val row = items[index] as SpecialRow
        val conversation = row.conversation
        // A conversation with no entry in state.removing counts as not removing.
        // defaultIdentityName comes from the first account only and is null when there are no
        // accounts. now, zone and locale must be set before composition, or the non-null
        // assertions throw.
        ConversationRow(
            conversation = conversation,
            selected = state.selected == conversation.id,
            starred = false,
            accentColor = accountColors[conversation.accountId],
            showAvatars = settingsDelegate.value.conversations,
            compact = false,
            showOutgoing = view == SpecialView.SCHEDULED,
            accountAddresses = own,
            defaultIdentityName = accountsDelegate.value.firstOrNull()?.defaultIdentity?.name,
            removing = state.removing[conversation.id] == true,
            zeroContact = false,
            onOpen = remember { {} },
            onRemove = remember(state, conversation) { { state.remove(conversation) } },
            onSnooze = remember { {} },
            onDelete = remember { {} },
            showAccountBadge = null,
            actions = actions,
            // Clock icon for scheduled rows, snooze icon otherwise, paired with the row time.
            dateText = (if (view == SpecialView.SCHEDULED) FluentIcons.mailClock else ProIcons.snooze) to ProTime.rowWhen(row.at, now!!, zone!!, locale!!),
        )
    }
}
