package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.NewMailNotification
import com.zaldera.mail.core.api.Notifier
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId

/** Registra las notificaciones de correo nuevo y el contador de no leídos en lugar de mostrarlos. */
public class FakeNotifier : Notifier {
    public val shown: MutableList<NewMailNotification> = mutableListOf()
    public var unread: Int = 0
        private set

    /**
     * onOpen is never invoked.
     */
    override fun newMail(notification: NewMailNotification, onOpen: (MessageId) -> Unit) { shown += notification }
    override fun problem(accountId: AccountId?, title: String, text: String) {}
    /**
     * Only entries for this account are removed.
     */
    override fun clear(accountId: AccountId) { shown.removeAll { it.accountId == accountId } }
    /**
     * Keeps only the last count received.
     */
    override fun setUnreadCount(count: Int) { unread = count }
}
