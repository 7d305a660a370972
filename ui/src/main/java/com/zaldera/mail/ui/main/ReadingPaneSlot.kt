package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import com.zaldera.mail.ui.reader.ReadingPane

/** A surface composed inside the reading pane, handed the current [ReadingPaneHost]. */
fun interface ReadingPaneSlot {
  /**
   * Composable, so it can only be called from another composable.
   */
  @Composable
  fun Content(host: ReadingPaneHost, modifier: Modifier)
}

/**
 * Fills the two-pane layout's reading-pane slot. The default renders the
 * generic [ReadingPane] for the host's conversation.
 */
val DefaultReadingPaneSlot: ReadingPaneSlot =
  ReadingPaneSlot { host, modifier -> ReadingPane(conversationId = host.conversationId, modifier = modifier) }

val LocalReadingPaneSlot = staticCompositionLocalOf<ReadingPaneSlot> { DefaultReadingPaneSlot }

/**
 * When a [MainState] is provided, [markTextInput] reports focus changes
 * onto it. null when none is provided.
 */
val LocalMainState = staticCompositionLocalOf<MainState?> { null }

/**
 * The add-account wizard; null when adding accounts is unavailable.
 */
val LocalAccountWizard = staticCompositionLocalOf<(@Composable (() -> Unit) -> Unit)?> { null }

/**
 * A null state returns the receiver unchanged, so no focus tracking or dispose cleanup is
 * attached.
 */
fun Modifier.markTextInput(state: MainState?): Modifier = if (state == null) this else composed {
  // Restore the count if the composable leaves composition while focused,
  // so the counter doesn't stay stuck above 0.
  val was = remember { booleanArrayOf(false) }
  // Keyed on Unit, so the cleanup is registered once and runs only when the element leaves
  // composition.
  DisposableEffect(Unit) {
    onDispose {
      if (was[0]) { was[0] = false; state.textInputs -= 1 }
    }
  }
  // Acts only on a change of focus, so repeated callbacks with the same state never count twice.
  // Each increment is paired with exactly one decrement.
  onFocusChanged { f ->
    if (f.isFocused != was[0]) {
      was[0] = f.isFocused
      if (f.isFocused) state.textInputs += 1 else state.textInputs -= 1
    }
  }
}
