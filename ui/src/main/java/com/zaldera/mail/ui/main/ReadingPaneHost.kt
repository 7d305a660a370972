package com.zaldera.mail.ui.main

import androidx.compose.runtime.Stable
import com.zaldera.mail.core.model.ConversationId

/**
 * The scope a slot composes within: read what is selected, open or close
 * the compose surface, and show toasts.
 */
@Stable
interface ReadingPaneHost {
  /** Selected conversation id, or null when nothing is selected. */
  val conversationId: ConversationId?

  /** Active compose request, or null while closed. */
  val compose: ComposeRequest?

  fun openCompose(request: ComposeRequest)

  fun closeCompose()

  /**
   * A null undo shows the toast with no undo action.
   */
  fun showToast(text: String, undo: (suspend () -> Unit)? = null)

  /** Undo-send notice; by default shows the subject as a plain toast. */
  fun showUndoSend(request: UndoSendRequest) {
    // Only the subject is shown; no undo is offered unless overridden.
    showToast(request.subject)
  }
}
