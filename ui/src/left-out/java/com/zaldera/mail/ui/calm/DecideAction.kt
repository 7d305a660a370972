/*
 * Bundles one sender's screener context so a decision for a chosen tray can be made later by
 * calling the object. Each call hands every stored value, a fixed true flag, and the given tray
 * and only flag to WaitingListDecide.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldera.mail.core.api.ScreenerSender
import com.zaldera.mail.core.api.ScreenerService
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.ui.main.MainState
import kotlinx.coroutines.CoroutineScope

class DecideAction(s: ScreenerSender, leaving: SnapshotStateMap<String, Int>, waiting: List<ScreenerSender>, scope: CoroutineScope, reduced: Boolean, svc: ScreenerService, state: MainState, decideFor: SnapshotStateMap<String, String>, openState: MutableState<String>) {
    val s = s
    val leaving = leaving
    val waiting = waiting
    val scope = scope
    val reduced = reduced
    val svc = svc
    val state = state
    val decideFor = decideFor
    val openState = openState
    /**
     * The forwarded order differs from the constructor's: s comes after openState and is followed
     * by true, tray and only, so keep it matched to WaitingListDecide's parameters.
     */
    public operator fun invoke(tray: Tray, only: Boolean) {
        WaitingListDecide(leaving, waiting, scope, reduced, svc, state, decideFor, openState, s, true, tray, only)
    }
}
