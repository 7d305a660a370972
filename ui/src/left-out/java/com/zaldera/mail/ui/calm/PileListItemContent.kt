/*
 * Renders one conversation of a pile as a lazy-list row, taking it from items by index and its
 * pile entry from byId by id. An entry with a since time yields a chip with the pile icon and a
 * relative added time from Piles.added. Selection and removal flags are read from the shared
 * MainState, and the row's remove callback writes into state.removing.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.zaldera.mail.core.api.PileItem
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.core.model.Settings
import com.zaldera.mail.ui.main.ConversationRow
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.RowChip
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** The lazy-list item body for a pile in Calm. */
internal class PileListItemContent(
    private val items: List<Conversation>,
    private val byId: Map<ConversationId, PileItem>,
    private val state: MainState,
    private val accountColors: Map<AccountId, Color>,
    private val own: Set<String>,
    private val settings: State<Settings>,
    private val actions: MailActions,
    private val pile: Pile,
    private val addedNow: String,
    private val now: Instant?,
    private val zone: ZoneId?,
    private val locale: Locale?,
    private val accounts: State<List<Account>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, since it is read directly.
        val conv = items[index]
        // Null when the conversation has no pile entry, which leaves the row without a chip.
        val item = byId[conv.id]
        val addedAt = item?.since
        // now, zone and locale are asserted non-null only when since is set, so callers must
        // supply all three whenever any shown item has one.
        val rendered = addedAt?.let { Piles.added(it, now!!, zone!!, locale!!) }
        // The open callback is rebuilt when state, conv, settings or actions change, and it reads
        // settings.value when it runs; the remove callback replaces state.removing with a copy
        // that has this id set to true.
        ConversationRow(
            conv,
            state.selected == conv.id,
            false,
            accountColors[conv.accountId],
            settings.value.conversations,
            false,
            false,
            own,
            accounts.value.firstOrNull()?.defaultIdentity?.name,
            state.removing[conv.id] == true,
            false,
            remember { { _ -> } },
            remember(state, conv, settings, actions) { { state.open(conv, actions, settings.value) } },
            remember { {} },
            remember(state, conv) {
                { _ ->
                    state.removing = state.removing.toMutableMap().apply { put(conv.id, true) }
                }
            },
            null,
            actions,
            chip =
                addedAt?.let {
                    RowChip(
                        Piles.icon(pile),
                        // Falls back to the plain "added now" label when no relative time was produced.
                        if (rendered == null) addedNow else stringResourceAdded(rendered),
                        RowChip.Tone.TYPE,
                    )
                },
        )
    }
}
