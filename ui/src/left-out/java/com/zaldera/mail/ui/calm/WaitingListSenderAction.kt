/*
 * Binds one sender and the shared screening state into a no-argument callback that forwards
 * everything to decide, with false as the last argument. The maps, list and open state are shared
 * with the caller by reference, not copied.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldera.mail.core.api.ScreenerSender
import com.zaldera.mail.core.api.ScreenerService
import com.zaldera.mail.ui.main.MainState
import kotlinx.coroutines.CoroutineScope

private class WaitingListSenderAction(
    private val sender: ScreenerSender,
    private val leaving: SnapshotStateMap<String, Int>,
    private val waiting: List<ScreenerSender>,
    private val scope: CoroutineScope,
    private val reduced: Boolean,
    private val service: ScreenerService,
    private val state: MainState,
    private val decideFor: SnapshotStateMap<String, String>,
    private val openState: MutableState<String?>,
) : () -> Unit {
    /**
     * Invoking the object and calling decideNow run the same single decide call.
     */
    override fun invoke() = decideNow()

    // Remaining decide parameters keep their defaults.
    fun decideNow() = decide(
        leaving, waiting, scope, reduced, service, state, decideFor, openState, sender, false,
    )
}
