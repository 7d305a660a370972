/*
 * Renders one row of a lazy list of conversations waiting for a follow-up, as an item-content
 * lambda that takes a list index. For each index it takes the conversation and its follow-up
 * record and builds a trailing chip that shows either an auto-reply preview or when the message
 * was sent. It then passes that chip, the selection state, the account colour, the settings and
 * the open and star handlers to ConversationRow. Settings and accounts are read through Compose
 * State, so the row recomposes when either changes.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.zaldera.mail.core.api.FollowUpItem
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.main.ConversationRow
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.RowChip
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2d_auto_chip
import com.zaldera.mail.ui.resources.pf2d_sent_chip
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/**
 * The captured values stay fixed for each list rendering, and the lazy list calls invoke with its
 * item scope and an index; that index must be within items, or the lookup throws.
 */
private class FollowUpWaitingListItem(
    private val items: List<Pair<Conversation, FollowUpItem>>, private val zone: java.time.ZoneId,
    private val now: Instant, private val todayFmt: String, private val locale: java.util.Locale,
    private val state: MainState, private val accountColors: Map<AccountId, Color>,
    private val own: Set<ConversationId>, private val actions: MailActions,
    private val settingsDelegate: State<LocalSettings>, private val accountsDelegate: State<List<Account>>,
) : @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int
    ) {
        val (c, f) = items[index]
        val auto = f.autoReply
        val sentWhen = f.sent.date.atZone(zone)
        // "Today" is the calendar day in zone, so a message sent at 23:50 shows as 23:50 until
        // midnight and then as weekday, day and abbreviated month in locale.
        val sentText = if (sentWhen.toLocalDate() == now.atZone(zone).toLocalDate()) {
            val t = DateTimeFormatter.ofPattern("HH:mm").format(sentWhen)
            // todayFmt holds a NUL placeholder where the time goes
            todayFmt.replace("\u0000", t)
        } else DateTimeFormatter.ofPattern("EEE d MMM", locale).format(sentWhen)
        // An auto-reply takes precedence, so a follow-up with an autoReply never shows its sent
        // time or span.
        val chip = if (auto != null) RowChip(
            FluentIcons.info,
            stringResource(Res.string.pf2d_auto_chip, autoText(auto.preview)),
            RowChip.Tone.AUTO
        )
        else RowChip(
            FluentIcons.send, stringResource(Res.string.pf2d_sent_chip, sentText, FollowUps.span(f, zone)),
            RowChip.Tone.TYPE
        )
        val sel = state.selected;
        // A null selection means nothing is selected, and the match is by conversation id.
        val itemSelected = sel != null && sel == c.id
        val acctColor = accountColors[c.accountId]
        val wlS = settingsDelegate.value
        val wlA = accountsDelegate.value
        // Only the first account's default identity is used, and the name is null when there are
        // no accounts.
        val wlDefaultName = wlA.firstOrNull()?.defaultIdentity?.name
        val wlOnSelect: (Boolean) -> Unit = remember { {} }
        // Keying on state and c rebuilds the handler when this slot shows a different
        // conversation, so it never opens the previous one.
        val wlOnOpen: () -> Unit = remember(state, c) { { state.openConversationThread(c) } }
        val wlOnMarkRead: () -> Unit = remember { {} }
        val wlOnToggleStar: (Boolean) -> Unit = remember(state, c) { { starred -> state.setStarred(c, starred) } }
        val (icon, dueText) = CalmIcons.Bell to FollowUps.shortWhen(
            f.due, now, zone, locale
        ).let { if (f.isDue(now)) it else it }
        // The due chip pairs the bell icon with the short form of the follow-up's due time
        // relative to now.
        ConversationRow(
            c,
            itemSelected,
            false,
            acctColor,
            wlS.conversations,
            false,
            true,
            own,
            wlDefaultName,
            false,
            false,
            wlOnSelect,
            wlOnOpen,
            wlOnMarkRead,
            wlOnToggleStar,
            null,
            actions = actions,
            dueChip = icon to dueText,
            trailing = chip
        )
    }
}
