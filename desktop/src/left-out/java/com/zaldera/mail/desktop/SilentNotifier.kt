package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.NewMailNotification
import com.zaldera.mail.core.api.Notifier
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId

/**
 * An inert [Notifier] for the desktop build: every notification call is dropped.
 */
internal object SilentNotifier : Notifier {
  /**
   * onOpen is never invoked, so no message opens from here.
   */
  override fun newMail(notification: NewMailNotification, onOpen: (MessageId) -> Unit) {}

  /**
   * Every count, including zero or negative, is ignored.
   */
  override fun setUnreadCount(count: Int) {}

  override fun problem(accountId: AccountId?, title: String, text: String) {}

  override fun clear(accountId: AccountId) {}
}
