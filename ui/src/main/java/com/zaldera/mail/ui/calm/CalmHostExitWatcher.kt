/*
 * Turns each item from the service's exit stream into a toast naming the item's subject; tapping
 * the toast's action returns that conversation to the pile recorded on the item.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.PileService
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2c_toast_exit
import org.jetbrains.compose.resources.getString

internal suspend fun calmHostExitWatcher(svc: PileService, state: MainState) {
    // Items are handled one at a time, and this call stays suspended for as long as the exits flow
    // stays active.
    svc.exits.collect { item ->
        val body = getString(Res.string.pf2c_toast_exit, Piles.subjectOf(item.subject))
        state.showToast(body) {
            // puts the conversation back into its pile
            svc.put(item.conversationId, item.pile)
        }
    }
}
