package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A surface composed inside the reading pane, handed the current [ReadingPaneHost]. */
interface ReadingPaneSlot {
  /**
   * Composable, so it can only be called from another composable.
   */
  @Composable
  fun Content(host: ReadingPaneHost, modifier: Modifier)
}
