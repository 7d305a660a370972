/*
 * Suspending callback that asks the screener service to undo its captured sender's decision.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.ScreenerSender
import com.zaldera.mail.core.api.ScreenerService

private class WaitingListDecideUndo(
    private val service: ScreenerService,
    private val sender: ScreenerSender,
) : suspend () -> Unit {
    override suspend fun invoke() {
        service.undo(sender)
    }
}
