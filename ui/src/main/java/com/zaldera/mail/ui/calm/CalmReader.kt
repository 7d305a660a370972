/*
 * Works out which Calm bars belong above a conversation in the reading pane and then draws them.
 * rememberCalmBars builds a list of at most one follow-up bar, one pile bar and one tray-reason
 * bar, in that order. CalmReaderBars lays that list out in a column and sends bar actions to the
 * ReadingPaneHost.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.classify.TrayReason
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.ReadingPaneHost
import kotlinx.coroutines.flow.combine

/** The reading pane's Calm bars for one conversation. */
@Composable
fun rememberCalmBars(conv: ConversationId?): List<CalmBar> {
    val services = LocalServices.current
    if (conv == null) return emptyList()
    // Every Calm surface is a Pro feature.
    if (services.pro?.inbox == null) return emptyList()

    val showTrays = traysMode()
    val accounts by services.accounts.accounts.collectAsState()
    // The user's own addresses (accounts and their identities), lowercased.
    val mine = remember(accounts) {
        accounts.flatMap { a -> a.identities.map { it.email.lowercase() } + a.email.lowercase() }.toSet()
    }
    // The conversation's messages that sit in an inbox folder.
    val thread by remember(conv) {
        services.store.conversationMessages(conv).combine(services.store.folders()) { msgs, folders ->
            val inbox = folders.filter { it.role == FolderRole.INBOX }.map { it.id }.toSet()
            msgs.filter { it.folderId in inbox }
        }
    }.collectAsState(initial = emptyList())

    return buildList {
        // Each source is checked only when its own toggle is on, and only the first item for this
        // conversation is used.
        if (FollowUps.on()) FollowUps.items().firstOrNull { it.conversationId == conv }?.let { add(CalmBar.Follow(it)) }
        if (Piles.on()) Piles.items().firstOrNull { it.conversationId == conv }?.let { add(CalmBar.InPile(it)) }
        if (showTrays) {
            // Messages with no tray, and messages sent from any of the user's own addresses, are
            // skipped.
            val inbound = thread.filter { it.tray != null && it.from.email.lowercase() !in mine }
            // Only the newest inbound message counts, so an older message's tray never produces a
            // bar.
            val why = inbound.maxByOrNull { it.date }
            // Important only earns a bar when the user placed it there.
            if (why != null && !(why.tray == Tray.IMPORTANT && TrayReason.USER !in TrayReason.decode(why.trayWhy))) {
                add(CalmBar.Why(why))
            }
        }
    }
}

@Composable
fun CalmReaderBars(bars: List<CalmBar>, host: ReadingPaneHost) {
    // With an empty list no Column is emitted, so no spacing appears.
    if (bars.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (b in bars) {
            when (b) {
                is CalmBar.Follow -> FollowBar(b.item, host)
                is CalmBar.InPile -> PileBar(b.item, host)
                is CalmBar.Why -> TrayWhyBar(b.message) { text, undo -> host.showToast(text, undo) }
            }
        }
    }
}
