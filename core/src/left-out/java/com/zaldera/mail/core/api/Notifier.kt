package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId

/**
 * Host notifications. [newMail] reports a new message; [onOpen] is called with
 * its id when the notification is activated.
 */
interface Notifier {
  /**
   * onOpen is passed the message id, so activating the notification can open that message.
   */
  fun newMail(notification: NewMailNotification, onOpen: (MessageId) -> Unit)

  /** Shows the current unread count where the platform has such an indicator. */
  fun setUnreadCount(count: Int)

  /**
   * Surface a non-fatal problem, optionally tied to [accountId], with a
   * [title] and body [text].
   */
  fun problem(accountId: AccountId?, title: String, text: String)

  /**
   * A problem affecting several accounts at once. By default it is reported
   * through [problem] with the single affected account, or with no account
   * when there isn't exactly one.
   */
  fun problemGroup(accountIds: List<AccountId>, title: String, text: String, onOpen: () -> Unit) {
    // With zero or several accounts this passes null, and the default never invokes onOpen.
    problem(accountIds.singleOrNull(), title, text)
  }

  /** Clears what is shown for [accountId]. */
  fun clear(accountId: AccountId)
}
