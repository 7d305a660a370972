/*
 * Builds the follow-up parts of the calm mail UI: a waiting list split into collapsible labelled
 * groups, and reminder menus for the follow-up bar and for a row chip. Each group's collapsed flag
 * lives in a shared SnapshotStateMap keyed by label. Picking a plan in the bar menu schedules the
 * follow-up in a coroutine, hides the bar and shows a toast. Choosing an exact time sets `choose`,
 * and `followBarPickTime` later clears it and schedules. The chip menu only writes the picked plan
 * into state.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import com.zaldera.mail.core.api.FollowUpItem
import com.zaldera.mail.core.api.FollowUpPlan
import com.zaldera.mail.core.api.FollowUpService
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.ReadingPaneHost
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// First word of the display name, falling back to the e-mail address when the name is blank.
private fun followBarDisplayName(a: Address): String =
    (a.name?.takeIf { it.isNotBlank() } ?: a.email).substringBefore(' ')

private fun LazyListScope.waitingListGroups(
    groups: List<Pair<String, List<Pair<*, FollowUpItem>>>>,
    closed: SnapshotStateMap<String, Boolean>,
    zone: ZoneId,
    now: Instant,
    todayFmt: String,
    locale: Locale,
    state: MainState,
    accountColors: Map<String, Color>,
    own: Set<String>,
    actions: MailActions,
    settings: State<com.zaldera.mail.core.model.AppSettings>,
    accounts: State<List<com.zaldera.mail.core.model.Account>>,
) {
    for ((label, list) in groups) {
        // A label with no entry in `closed` counts as open, so every group starts expanded.
        val isClosed = closed[label] == true
        item(key = "g-$label") {
            // Keying on `isClosed` rebuilds the lambda after each toggle, so it always writes the
            // opposite of the current value.
            val onToggle = remember(label, isClosed) { { closed[label] = !isClosed } }
            WaitGroupHeader(label, !isClosed, onToggle)
        }
        // A collapsed group emits only its header; rows are keyed by the sent message id.
        if (!isClosed) items(list, key = { it.second.sent.id }) { (_, fu) ->
            waitingListItem(
                fu = fu, zone = zone, now = now, todayFmt = todayFmt, locale = locale, state = state,
                accountColors = accountColors, own = own, actions = actions, settings = settings, accounts = accounts
            )
        }
    }
}

/** Reminder menu of the follow-up bar; "choose" switches to picking an exact time. */
@Composable
private fun OneBMenuScope.followBarMenu(
    svc: FollowUpService, scope: CoroutineScope, item: FollowUpItem, host: ReadingPaneHost,
    cancelled: String, services: MailServices, zone: ZoneId, locale: Locale,
    choose: MutableState<Boolean>,
) {
    // Keyed on every captured value, so the callback never uses a stale service, scope or item.
    val onPick = remember(scope, svc, item, host, cancelled, services, zone, locale) {
        { p: FollowUpPlan ->
            scope.launch {
                // The bar is hidden and the toast shown only after scheduling returns. With sender
                // name "Ana Ruiz", "%s" becomes "Ana"; a blank name uses the e-mail address.
                followBarSchedule(svc, item, followBarPlanInstant(p, zone))
                host.showFollowUpBar = false
                services.localToast(
                    cancelled.replace("%s", followBarDisplayName(item.thread.latest.from))
                )
            }
            // Returns Unit instead of the launched Job to match the callback type.
            Unit
        }
    }
    // The caller reads this flag to show the exact-time picker.
    val onChoose = remember { { choose.value = true } }
    RemindMenuContent(svc, null, emptyList(), onPick, onChoose, false)
}

// Called with the exact time picked for the follow-up bar: closes the picker and schedules it.
private fun followBarPickTime(
    scope: CoroutineScope, choose: MutableState<Boolean>, svc: FollowUpService, item: FollowUpItem,
): (Instant) -> Unit = { at ->
    choose.value = false
    scope.launch { followBarSchedule(svc, item, at) }
}

/** Reminder menu of the row chip; a pick only updates [plan]. */
@Composable
private fun OneBMenuScope.followRowChipMenu(
    svc: FollowUpService, p: FollowUpPlan, plan: MutableState<FollowUpPlan>,
) {
    // Stores the choice only; nothing is scheduled from the chip.
    val onPick = remember(plan) { { q: FollowUpPlan -> plan.value = q } }
    // Choosing an exact time does nothing in the chip menu.
    val onChoose = remember { { } }
    RemindMenuContent(svc, p, emptyList(), onPick, onChoose, false)
}
