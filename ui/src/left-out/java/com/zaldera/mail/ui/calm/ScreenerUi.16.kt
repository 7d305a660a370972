/*
 * Supplies the screener's building blocks: the nav item's click and lifetime handling, tab
 * selection, lazy-list builders for waiting senders and for already decided addresses, the
 * empty-state layer motion, and a split menu for letting a sender in. Waiting rows share state
 * through maps keyed by sender email. A triage action first marks the key in `leaving` so the row
 * animates out, then runs the service call and logs an event in the given coroutine scope. Undo
 * removes the key so the row animates back.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ScreenedOutTarget
import com.zaldera.mail.core.api.ScreenerSender
import com.zaldera.mail.core.api.ScreenerService
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuLabel
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBMenuSeparator
import com.zaldera.mail.designsystem.OneBTypography
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2a_let_in_to
import com.zaldera.mail.ui.resources.pf2a_only_account
import com.zaldera.mail.ui.settings.ScreenerActivation
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

fun setupTarget(target: MutableState<ScreenedOutTarget?>): ScreenedOutTarget? = target.value

private fun setSetupTarget(target: MutableState<ScreenedOutTarget?>, value: ScreenedOutTarget?) {
    target.value = value
}

/**
 * Clears the activation request when the effect leaves composition, so later requests no longer
 * open the setup.
 */
private class ScreenerNavItemOnDispose : DisposableEffectResult {
    override fun dispose() {
        ScreenerActivation.setRequest(null)
    }
}

// While the nav item is shown, activation requests open the screener setup.
private fun screenerNavItemEffect(scope: DisposableEffectScope): DisposableEffectResult {
    ScreenerActivation.setRequest { CalmUi.setSetupOpen(true) }
    // The request is registered before this result is returned, so it stays active from effect
    // start until dispose.
    return ScreenerNavItemOnDispose()
}

/**
 * Three cases: when not allowed, the upsell is shown; when allowed but off, the setup opens; when
 * allowed and on, the screener special view opens.
 */
private fun navItemClick(allowed: Boolean, on: Boolean, state: MainState, upsell: MutableState<Boolean>) {
    if (!allowed) setUpsell(upsell, true) else {
        if (!on) CalmUi.setSetupOpen(true) else state.openSpecial(SpecialView.SCREENER)
    }
}

/**
 * index must be a valid ScreenerTab position, or the lookup throws.
 */
private fun selectTab(tab: MutableState<ScreenerTab>, index: Int) {
    setTab(tab, ScreenerTab.entries[index])
}

/**
 * The email is the one key for the lazy list, `leaving`, `decideFor` and `expanded`, so emails
 * must be unique within `waiting`, as Compose rejects duplicate item keys.
 */
private fun waitingListKey(sender: ScreenerSender): String {
    return sender.email
}

private fun LazyListScope.waitingListItems(
    waiting: List<ScreenerSender>,
    leaving: SnapshotStateMap<String, Boolean>,
    reduced: Boolean,
    services: MailServices,
    scope: CoroutineScope,
    svc: ScreenerService,
    state: MainState,
    open: MutableState<ScreenerSender?>,
    expanded: MutableState<String?>,
    decideFor: SnapshotStateMap<String, String>,
    focus: FocusRequester,
) {
    items(items = waiting, key = { waitingListKey(it) }) { s ->
        val gone = leaving.contains(waitingListKey(s))
        val shown = !gone
        // Arriving rows fade in over ARRIVE_MS on MoveCurve, and leaving rows fade out linearly
        // over MOVE_MS. With `reduced`, the duration is 0 and the value jumps.
        val alpha by animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = tween(
                durationMillis = if (reduced) 0 else if (gone) Motion.MOVE_MS else Motion.ARRIVE_MS,
                easing = if (gone) LinearEasing else Motion.MoveCurve,
            ),
        )
        // Leaving rows slide from 0 to 8, passed on as `slideDp`. Undo slides them back to 0.
        val slide by
            animateFloatAsState(
                targetValue = if (shown) 0f else 8f,
                animationSpec = tween(if (reduced) 0 else Motion.MOVE_MS, easing = Motion.MoveCurve),
            )
        // Each action sets `leaving` synchronously before launching, so the exit animation starts
        // without waiting for the service call.
        WaitingRow(
            sender = s,
            alpha = alpha,
            slideDp = slide,
            onKeep = {
                leaving[waitingListKey(s)] = true
                scope.launch {
                    svc.keep(state.accountId, s)
                    services.log.event(AppEventKt.EV_TRIAGED, "keep")
                }
            },
            onSetAside = {
                leaving[waitingListKey(s)] = true
                scope.launch {
                    CalmScreener.setAside(svc, state.accountId, s)
                    services.log.event(AppEventKt.EV_TRIAGED, "setAside")
                }
            },
            onMore = { open.value = s },
            decided = decideFor.get(waitingListKey(s)),
            onDecideFor = { decideFor[waitingListKey(s)] = it },
            onDecided = { action ->
                leaving[waitingListKey(s)] = true
                val sender = s
                scope.launch {
                    // Only "Keep" and "Set aside" reach the service. Any other action string is
                    // only logged.
                    when (action) {
                        "Keep" -> svc.keep(state.accountId, sender)
                        "Set aside" -> CalmScreener.setAside(svc, state.accountId, sender)
                    }
                    services.log.event(AppEventKt.EV_TRIAGED, action)
                }
            },
            decisionFocus = if (waitingListKey(s) == waitingListKey(waiting.first())) focus else null,
            expanded = expanded.value == waitingListKey(s),
            onToggle = { expanded.value = if (expanded.value == waitingListKey(s)) null else waitingListKey(s) },
            onUndo = { _ ->
                leaving.remove(waitingListKey(s))
                scope.launch {
                    svc.undo(state.accountId, s.email)
                    services.log.event(AppEventKt.EV_TRIAGED, "undone")
                }
            },
        )
    }
}

private fun decisionListKey(pair: Pair<String, Long>): String {
    return pair.first
}

private fun LazyListScope.decisionListItems(
    rows: List<Pair<String, Long>>,
    colors: OneBColors,
    action: String,
    scope: CoroutineScope,
    onAction: suspend (String) -> Unit,
    typo: OneBTypography,
    zone: ZoneId,
) {
    // At most the first 500 rows are rendered, and the rest are dropped from the list.
    val capped = rows.take(500)
    // Rows are keyed by address, so each address may appear only once in the first 500 rows.
    items(items = capped, key = { decisionListKey(it) }) { (addr, at) ->
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = addr,
                style = typo.listTitle.copy(fontSize = typo.sp(14f)),
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The time column shows `at` rendered by ScreenerCore.hhmm in the given zone.
            Text(
                text = ScreenerCore.hhmm(at, zone),
                style = typo.label.copy(fontSize = typo.sp(11f)),
                color = colors.textSecondary,
            )
            // "Keep" gets a check mark appended, giving "Keep ✓", while other actions show their
            // text as is.
            ColdPill(
                text =
                    action +
                        if (action == "Keep") {
                            " \u2713"
                        } else {
                            ""
                        },
                fill =
                    if (action == "Keep") {
                        // Each pill fill is its text color at 0.18 alpha, with one color pair for
                        // "Keep" and another for every other action.
                        Color(0xFF0F6E56).copy(alpha = 0.18f)
                    } else {
                        Color(0xFF466774).copy(alpha = 0.18f)
                    },
                textColor =
                    if (action == "Keep") {
                        Color(0xFF0F6E56)
                    } else {
                        Color(0xFF466774)
                    },
                action = { scope.launch { onAction(addr) } },
            )
        }
    }
}

private fun screenerEmptyLayer(shown: Animatable<Float, AnimationVector1D>, scope: GraphicsLayerScope) {
    // Alpha follows the animated value, and the offset shrinks as it grows. At 0.5 the layer is
    // half transparent and 4dp below its place, and at 1 it is opaque with no offset.
    scope.alpha = shown.value
    scope.translationY = (1f - shown.value) * with(scope) { 8.dp.toPx() }
}

private fun senderRowDecide(onDecideFor: (String) -> Unit, options: List<Pair<String, Long>>, index: Int) {
    // `index` must be within `options`, and only the address half of the pair is passed on.
    onDecideFor(options[index].first)
}

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun OneBMenuScope.yesSplitMenu(
    trays: Boolean,
    onYes: (Tray?, Boolean) -> Unit,
    sender: ScreenerSender,
    accountName: String,
) {
    // The tray section is shown only when `trays` is true. It holds a label, one item per Tray
    // entry and a separator, with the sender's guessed tray marked selected.
    if (trays) {
        OneBMenuLabel(stringResource(Res.string.pf2a_let_in_to))
        Tray.entries.forEach { t ->
            OneBMenuItem(
                label = stringResource(Trays.label(t)),
                onClick = { onYes(t, false) },
                leadingIcon = Trays.icon(t),
                selected = t == sender.guess,
            )
        }
        OneBMenuSeparator()
    }
    // This item is always shown and calls `onYes` with no tray and true.
    OneBMenuItem(
        label = stringResource(Res.string.pf2a_only_account, accountName),
        onClick = { onYes(null, true) },
        leadingIcon = FluentIcons.person,
    )
}
