package com.zaldera.mail.ui.calm

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.ScreenerScope
import com.zaldera.mail.core.api.ScreenerSeed
import com.zaldera.mail.core.api.ScreenerSender
import com.zaldera.mail.core.api.ScreenerService
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2a_toast_no
import com.zaldera.mail.ui.resources.pf2a_toast_yes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString

// State accessors used by the screener views, plus the waiting-list decision
// logic that applies a choice, shows a toast and offers an undo.

private fun setScreenerTab(tab: MutableState<ScrTab>, t: ScrTab) { tab.value = t }

private fun getWaitingListOpen(open: MutableState<String?>): String? = open.value

private fun setWaitingListOpen(open: MutableState<String?>, v: String?) { open.value = v }

private fun getWaitingListExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setWaitingListExpanded(expanded: MutableState<Boolean>, v: Boolean) { expanded.value = v }

/** Current decision for a sender's scope choice: the stored scope, else the
 *  list kind ("list") when the sender has a list id, else the address kind
 *  ("addr"). */
private fun waitingListChoiceOf(decideFor: SnapshotStateMap<String, String>, s: ScreenerSender): String =
    decideFor[s.email] ?: if (s.listId != null) "list" else "addr"

private fun waitingListDecide(
    leaving: SnapshotStateMap<String, Int>,
    waiting: List<ScreenerSender>,
    scope: CoroutineScope,
    reduced: Boolean,
    svc: ScreenerService,
    state: MainState,
    decideFor: SnapshotStateMap<String, String>,
    open: MutableState<String?>,
    s: ScreenerSender,
    yes: Boolean,
    tray: Tray? = null,
    onlyAccount: Boolean = false,
) {
    // A sender already waiting on a pending decision is ignored, so a second tap cannot apply a
    // second choice.
    if (leaving.containsKey(s.email)) return
    // 1 marks an approval and -1 a rejection, and the key also hides the sender when finding the
    // next one.
    leaving[s.email] = if (yes) 1 else -1
    // Keep the decided sender in the list so the one after it can be found.
    val visible = waiting.filterNot { it.email != s.email && leaving.containsKey(it.email) }
    val idx = visible.indexOfFirst { it.email == s.email }
    // The sender after this one in list order opens next; when this one is last, the last other
    // visible sender opens instead, and null closes the list.
    val next = visible.getOrNull(idx + 1) ?: visible.lastOrNull { it.email != s.email }
    scope.launch {
        // Reduced mode shortens the pause from 160 ms to 100 ms.
        delay(if (reduced) 100 else 160)
        // The scope is read after the delay, so a choice changed during the delay is the one
        // applied.
        val c = waitingListChoiceOf(decideFor, s)
        // Positional flags are domain, account only, then list; an "addr" choice leaves both
        // domain and list false.
        val words = ScreenerScope(
            c == "domain",
            onlyAccount,
            c == "list",
        )
        // Only an approval takes the tray.
        if (yes) svc.approve(s, words, tray) else svc.reject(s, words)
        setWaitingListOpen(open, next?.email)
        // The toast names the sender, or shows the address when there is no name.
        val who = s.name ?: s.email
        state.showToast(
            getString(
                if (yes) Res.string.pf2a_toast_yes else Res.string.pf2a_toast_no,
                who,
            ),
            { svc.undo(s) },
        )
        // The entry is cleared only after the service call and toast, so the sender stays blocked
        // from new decisions until both are done.
        leaving.remove(s.email)
    }
}

private fun getSenderRowBody(body: State<MessageBody?>): MessageBody? = body.value

private fun getYesSplitMenu(menu: MutableState<Boolean>): Boolean = menu.value

private fun setYesSplitMenu(menu: MutableState<Boolean>, v: Boolean) { menu.value = v }

private fun getSetupMFirst(m: MutableState<Boolean>): Boolean = m.value

private fun setSetupMFirst(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun getSetupMSecond(m: MutableState<Boolean>): Boolean = m.value

private fun setSetupMSecond(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun getSetupSettings(settings: State<AppSettings>): AppSettings =
    settings.value

private fun getSetupSeed(seed: MutableState<ScreenerSeed>): ScreenerSeed = seed.value

private fun setSetupSeed(seed: MutableState<ScreenerSeed>, v: ScreenerSeed) { seed.value = v }

private fun getSetupWritten(written: MutableState<Boolean>): Boolean = written.value

private fun setSetupWritten(written: MutableState<Boolean>, v: Boolean) { written.value = v }

private fun getSetupRecent(recent: MutableState<Boolean>): Boolean = recent.value

private fun setSetupRecent(recent: MutableState<Boolean>, v: Boolean) { recent.value = v }

private fun getSetupDomain(domain: MutableState<Boolean>): Boolean = domain.value

private fun setSetupDomain(domain: MutableState<Boolean>, v: Boolean) { domain.value = v }

private fun getSetupRemind(remind: MutableState<String>): String = remind.value

private fun setSetupRemind(remind: MutableState<String>, v: String) { remind.value = v }

private fun getSetupRemindOn(remindOn: MutableState<Boolean>): Boolean = remindOn.value

private fun setSetupRemindOn(remindOn: MutableState<Boolean>, v: Boolean) { remindOn.value = v }
