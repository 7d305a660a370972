/*
 * Forwards each Notifier call to a replaceable target and silently drops it while no target is
 * set. It also remembers the latest unread count, so a target attached later starts from the
 * current value.
 */
package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.NewMailNotification
import com.zaldera.mail.core.api.Notifier
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId
import kotlin.jvm.Volatile

/** Notifier que difiere hacia otro cuando éste existe; al asignarlo recibe el último contador de no leídos. */
internal class DeferredNotifier : Notifier {
    @Volatile var target: Notifier? = null
        set(value) {
            field = value
            // Replays only when a count was reported earlier; assigning null replays nothing. For
            // example, counts 3 then 5 reported before attaching send just 5.
            lastCount?.let { value?.setUnreadCount(it) }
        }

    @Volatile
    private var lastCount: Int? = null

    /**
     * Mail arriving while target is null is lost, not queued.
     */
    override fun newMail(notification: NewMailNotification, onOpen: (MessageId) -> Unit) {
        target?.newMail(notification, onOpen)
    }

    override fun setUnreadCount(count: Int) {
        // Stored before forwarding so the value survives even without a target.
        lastCount = count
        target?.setUnreadCount(count)
    }

    override fun problem(accountId: AccountId?, title: String, text: String) {
        target?.problem(accountId, title, text)
    }

    override fun problemGroup(
        accountIds: List<AccountId>,
        title: String,
        text: String,
        onOpen: () -> Unit,
    ) {
        target?.problemGroup(accountIds, title, text, onOpen)
    }

    override fun clear(accountId: AccountId) {
        target?.clear(accountId)
    }
}
