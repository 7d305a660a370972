/*
 * Records new-mail notifications and the latest unread count in memory without showing anything,
 * so callers can read them back through shown and unread.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.NewMailNotification
import com.zaldera.mail.core.api.Notifier
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId

class FakeNotifier : Notifier {
    val shown = mutableListOf<NewMailNotification>()
    /**
     * Holds only the last value given to setUnreadCount; it starts at zero and only this class can
     * set it.
     */
    var unread = 0
        private set

    override fun newMail(notification: NewMailNotification, onOpen: (MessageId) -> Unit) {
        shown += notification
    }

    override fun setUnreadCount(count: Int) {
        unread = count
    }

    override fun problem(accountId: AccountId?, title: String, text: String) {
    }

    override fun clear(accountId: AccountId) {
        // Drops every recorded notification for this account and keeps the others in their
        // original order.
        shown.removeIf { it.accountId == accountId }
    }
}
