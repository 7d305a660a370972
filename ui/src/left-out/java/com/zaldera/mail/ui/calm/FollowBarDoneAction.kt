/*
 * Cancels the follow-up on one sent message and shows a toast that offers undo. When due is true,
 * the toast names the message subject; otherwise it shows the cancelled text.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.FollowUpItem
import com.zaldera.mail.core.api.FollowUpPlan
import com.zaldera.mail.core.api.FollowUpService
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2d_done_toast

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.getString

internal class FollowBarDoneAction(
    private val svc: FollowUpService,
    private val item: FollowUpItem,
    private val host: ReadingPaneHost,
    private val due: Boolean,
    private val cancelled: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The cancel runs first, and undo later sets a new plan from item.due, the due time
        // captured in the item before cancelling.
        svc.cancel(item.sent.id)
        host.showToast(
            message = if (due) {
                getString(Res.string.pf2d_done_toast, item.sent.subject)
            } else {
                cancelled
            },
            // Undo restores the follow-up at its previous due time
            onUndo = { svc.set(item.sent.id, FollowUpPlan(null, item.due)) },
        )
    }
}
