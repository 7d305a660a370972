package com.zaldera.mail.ui.calm

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView

/**
 * The calm layer as seen by the mailbox screen: the small, stateless helpers
 * and sub-views composed into its list.
 */
object CalmList {
    /** The bucket the list actually shows. Folder views show the state's tray
     *  as is; otherwise a missing tray means the Important tab. */
    fun MainState.shownTray(asFolders: Boolean): Tray? =
        if (asFolders) tray else tray ?: Tray.IMPORTANT

    /** Inbox view: apply the Pro filters (screener hold, pile hiding) when
     *  the Pro inbox is available. */
    @Composable
    fun inboxQuery(q: ConversationQuery, isInbox: Boolean): ConversationQuery {
        if (!isInbox) return q
        val services = LocalServices.current
        // Without the Pro inbox the query passes through with no filtering and no settings read.
        if (services.pro?.inbox == null) return q
        val settings by services.settings.values.collectAsState()
        val screener = proAllowed(ProFeature.SCREENER) && settings.inboxPro.screener
        val pilesOn = proAllowed(ProFeature.PILES)
        // The screener only forces held to false when both the Pro entitlement and the user's
        // setting allow it; otherwise the caller's value stays. Piles can only be hidden here,
        // never unhidden.
        return q.copy(
            // With the screener on, held mail stays out of the list.
            held = if (screener) false else q.held,
            hidePiles = pilesOn || q.hidePiles,
        )
    }

    /**
     * Calm header shown above a list: the screener strip plus, for the
     * updates/receipt tabs, their browse affordances.
     */
    @Composable
    fun TrayHeader(
        state: MainState,
        tray: Tray?,
        query: ConversationQuery,
        focusedTab: Boolean = false,
    ) {
        val services = LocalServices.current
        // The strip only appears on the Primary tab (tray == IMPORTANT) or,
        // with no tray, on the focused tab; other trays skip it.
        if (tray == Tray.IMPORTANT || (tray == null && focusedTab)) ScreenerStrip(state)
        when (tray) {
            Tray.UPDATES -> {
                // Unread count for the note.
                val unread by remember(query) {
                    services.store.conversationCount(query.copy(unreadOnly = true))
                }.collectAsState(initial = 0)
                UpdatesNote(
                    unreadCount = unread ?: 0,
                    onOpenSubscriptions = if (services.pro?.newsletters != null) {
                        // Remembered per state so the same lambda instance is passed across
                        // recompositions; with no newsletters service the note gets null instead.
                        remember(state) { { openSubscriptions(state) } }
                    } else null,
                )
            }
            Tray.RECEIPTS -> {
                // Total count for the chips, without the chosen kind.
                val all by remember(query) {
                    // Clearing trayKind makes the total count every conversation in the query,
                    // of any kind.
                    services.store.conversationCount(query.copy(trayKind = null))
                }.collectAsState(initial = 0)
                ReceiptChips(
                    state = state,
                    totalCount = all ?: 0,
                )
            }
            else -> Unit
        }
    }

    /** The custom pile lists and the waiting list; any other view gets an
     *  empty box. */
    @Composable
    fun SpecialListFor(
        state: MainState,
        v: SpecialView,
        actions: MailActions,
        modifier: Modifier,
    ) {
        when (v) {
            // Both piles share one list, which tells them apart by v.
            SpecialView.LATER,
            SpecialView.ASIDE -> PileList(state, v, actions, modifier)
            SpecialView.WAITING -> WaitingList(state, actions, modifier)
            else -> Box(modifier)
        }
    }

    /** Transition modifier keyed by tray; see [traySlide]. */
    @Composable
    fun Modifier.slideFor(tray: Tray?): Modifier = traySlide(tray)
}
