package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId

/** System notifications boundary. */
interface Notifier {
    /** Post a new-message notification. */
    fun newMail(notification: NewMailNotification, onOpen: (MessageId) -> Unit)

    /** Show the unread badge count, where the platform supports one. */
    fun setUnreadCount(count: Int)

    /** A problem note for an account, or for none. */
    fun problem(accountId: AccountId?, title: String, text: String)

    /**
     * One note for an issue that spans accounts. By default it goes to [problem] with the
     * single account, if there is exactly one; [onOpen] is not used.
     */
    fun problemGroup(accountIds: List<AccountId>, title: String, text: String, onOpen: () -> Unit) {
        // singleOrNull gives null for zero or several accounts, so the note is filed under no
        // account then; onOpen is dropped entirely.
        problem(accountIds.singleOrNull(), title, text)
    }

    /** Dismiss a problem note for this account. */
    fun clear(accountId: AccountId)

    /** A reminder note; defaults to [problemGroup] with no accounts. */
    fun reminder(title: String, text: String, onOpen: () -> Unit) =
        problemGroup(emptyList(), title, text, onOpen)
}
