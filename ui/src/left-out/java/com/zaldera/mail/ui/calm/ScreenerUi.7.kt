/*
 * Renders the screener's waiting list of senders as a focusable, keyboard-driven lazy column of
 * GateCards. WaitingList keeps the open card, the shared expanded flag and two per-email maps
 * (decided, leaving) in Compose state. Clicks and key presses both go through the local decide
 * function, which marks a card as leaving, waits out the leave animation unless motion is reduced,
 * then records the outcome and calls the service. Up and down arrows move the open card and scroll
 * the list through scrollWaitingDown and scrollWaitingUp.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ScreenerSender
import com.zaldera.mail.core.api.ScreenerService
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.MainState
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * The waiting list of senders to screen. The list is fully keyboard-operable: ↓/↑ move the selection (the open
 * card), ⎵ collapses or re-expands it, **Y** approves and **N** redirects to the waiting bar.
 */
@Composable
private fun WaitingList(
  state: MainState,
  svc: ScreenerService,
  waiting: List<ScreenerSender>,
) {
  val services = LocalServices.current
  val scope = rememberCoroutineScope()
  // Starts on the first sender, or null for an empty list; while it is null, onKey ignores every
  // key.
  var openEmail by remember { mutableStateOf<String?>(waiting.firstOrNull()?.email) }
  var expanded by remember { mutableStateOf(true) }
  val decideFor = remember { mutableStateMapOf<String, Boolean>() }
  // A non-null entry means that card is animating out; decide checks it to refuse a second
  // decision for the same sender.
  val leaving = remember { mutableStateMapOf<String, LeaveDirection?>() }
  val focus = remember { FocusRequester() }
  val listState = rememberLazyListState()
  val reduced = OneBTheme.motion.reduced

  // Pull focus into the list on first show so ↓/↑ ⎵ Y N work without a mouse click.
  LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
  // Keep the selection on a card that's still in the list: fall back to the first one not leaving.
  LaunchedEffect(waiting) {
    // Reruns whenever a new waiting list arrives; if the open sender is gone, it picks the first
    // sender not leaving, or null if none remain.
    if (waiting.none { it.email == openEmail }) {
      openEmail = (waiting.firstOrNull { it.email !in leaving })?.email
    }
  }

  // One decide used by click AND keypress: drive the leave animation, then commit on the surface scope.
  fun decide(sender: ScreenerSender, admit: Boolean) {
    // Guards against double decisions, such as pressing Y twice before the animation ends.
    if (leaving[sender.email] != null) return
    leaving[sender.email] = if (admit) LeaveDirection.Y else LeaveDirection.N
    // NonCancellable stops this block from being cancelled with the composition's scope, so a
    // decision that has started runs through to the service call.
    scope.launch(NonCancellable) {
      if (!reduced) kotlinx.coroutines.delay(capLeaveWait(LEAVE_MIN_MS))
      leaving.remove(sender.email)
      // Uses the waiting list captured when decide was defined, so the next open card is the first
      // other sender in that snapshot.
      if (openEmail == sender.email) openEmail = (waiting.firstOrNull { it.email != sender.email })?.email
      if (admit) {
        decideFor[sender.email] = true
        state.attachments.rememberUpdate("Approved ${sender.email}")
        // The service calls run as child coroutines, after the local state and update message are
        // already set.
        launch { svc.approve(sender.email, "") }
      } else {
        state.attachments.rememberUpdate("${sender.email} → the waiting bar")
        launch { svc.redirect(sender.email) }
      }
    }
  }

  val onKey: (KeyEvent) -> Boolean = { ke ->
    if (ke.type != KeyEventType.KeyDown) false else {
      val cur = waiting.firstOrNull { it.email == openEmail }
      // Is -1 when nothing is open, but the cur == null branch returns first, so idx is never used
      // then.
      val idx = cur?.let { waiting.indexOf(it) } ?: -1
      when {
        cur == null -> false
        ke.key == Key.Y -> { decide(cur, admit = true); true }
        ke.key == Key.N -> { decide(cur, admit = false); true } // → waiting bar
        ke.key == Key.DirectionDown -> {
          // At the last card, getOrNull returns null and nothing moves, but the key is still
          // consumed: with 3 senders and idx 2, getOrNull(3) is null.
          waiting.getOrNull(idx + 1)?.let { openEmail = it.email; expanded = true; scope.launch { scrollWaitingDown(listState, idx) } }
          true
        }
        ke.key == Key.DirectionUp -> {
          // At the first card, idx 0 gives getOrNull(-1), which is null, so the selection stays
          // put.
          waiting.getOrNull(idx - 1)?.let { openEmail = it.email; expanded = true; scope.launch { scrollWaitingUp(listState, idx) } }
          true
        }
        ke.key == Key.Spacebar -> { expanded = !expanded; true } // ⎵ collapses / re-expands the open card
        else -> false // other keys pass through
      }
    }
  }

  // onPreviewKeyEvent sees keys before the children do, so Y, N, the arrows and space work even
  // when focus sits inside a card.
  Box(
    Modifier.fillMaxSize()
      .focusRequester(focus)
      .focusable()
      .onPreviewKeyEvent(onKey),
  ) {
    LazyColumn(
      Modifier.fillMaxSize(),
      state = listState,
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Keying items by email keeps each card's state attached to its sender as the list changes;
      // Compose's lazy list rejects duplicate keys.
      items(waiting, key = { it.email }) { sender ->
        GateCard("sender:${sender.email}", sender, decided = decideFor[sender.email], reduced = reduced,
          leaving = leaving[sender.email], expanded = expanded, open = sender.email == openEmail, waiting = true,
          onApprove = { decide(sender, admit = true) },
          onDecline = { decide(sender, admit = false) },
          onToggle = { openEmail = sender.email; expanded = !expanded; focus.requestFocus() },
          onArrivalSettled = {
            state.markArrivalPresented(com.zaldera.mail.ui.calm.arrival.ArrivalWashTarget.Sender(sender.email))
          })
      }
    }
  }
}

private suspend fun scrollWaitingDown(listState: androidx.compose.foundation.lazy.LazyListState, index: Int) {
  // Scrolls only when the gap for the newly opened card, at index + 1, is positive.
  val gap = scrollGapFor(index + 1)
  if (gap > 0) listState.animateScrollBy(gap.toFloat())
}

private suspend fun scrollWaitingUp(listState: androidx.compose.foundation.lazy.LazyListState, index: Int) {
  val gap = scrollGapFor(index)
  // Negates the gap so the list scrolls back up.
  if (gap > 0) listState.animateScrollBy(-gap.toFloat())
}
