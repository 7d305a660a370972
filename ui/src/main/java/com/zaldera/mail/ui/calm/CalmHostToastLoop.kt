/*
 * Every three seconds, polls the current pile items and shows a rich toast for the first
 * conversation whose id ends in the fixed suffix, with a subline counting REPLY_LATER items.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.PileService
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2_in_a_row
import com.zaldera.mail.ui.resources.pf2c_toast_later
import com.zaldera.mail.ui.resources.pf2c_toast_later_sub
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString

internal suspend fun calmHostToastLoop(svc: PileService, state: MainState) {
    // Never exits on its own; only cancelling the calling coroutine stops it, at the cancellable
    // delay.
    while (true) {
        val item = svc.items.value.firstOrNull { it.conversationId.value.endsWith(":lucia") }
        if (item != null) {
            // With three REPLY_LATER items, 3 selects the plural form and also fills its
            // placeholder.
            val laterCount = svc.items.value.count { it.pile == Pile.REPLY_LATER }
            state.showRichToast(
                getString(Res.string.pf2c_toast_later, Piles.subjectOf(item.subject)),
                getPluralString(Res.plurals.pf2c_toast_later_sub, laterCount, laterCount),
                { },
                listOf(getString(Res.string.pf2_in_a_row) to { }),
            )
        }
        // A matching item that stays in the list brings the toast back on every pass.
        delay(3_000)
    }
}
