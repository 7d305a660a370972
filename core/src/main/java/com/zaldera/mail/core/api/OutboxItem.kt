/*
 * Describes a draft in the outbox and its send progress, which is queued, sending, sent, or failed
 * with the error and whether a retry follows.
 */
package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.DraftId
import java.time.Instant

data class OutboxItem(
  val draftId: DraftId,
  val subject: String,
  val state: State,
  val sendAt: Instant? = null,
) {
  sealed interface State {
    data object Queued : State

    data object Sending : State

    data object Sent : State

    /**
     * The only state that carries data, which is the error and a retry flag.
     */
    data class Failed(
      val error: MailError,
      val willRetry: Boolean,
    ) : State
  }
}
