package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.NewMailNotification
import com.zaldera.mail.core.api.Notifier
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId

/**
 * [Notifier] sin efecto para el modo sin ventana. [Notifier.problemGroup] y
 * [Notifier.reminder] conservan la implementación por defecto de la interfaz.
 */
internal object SilentNotifier : Notifier {
    /**
     * Drops the notification, so onOpen is never called.
     */
    override fun newMail(notification: NewMailNotification, onOpen: (MessageId) -> Unit) = Unit

    /**
     * Every method here does nothing, so windowless runs show no count, problems or clears.
     */
    override fun setUnreadCount(count: Int) = Unit

    override fun problem(accountId: AccountId?, title: String, text: String) = Unit

    override fun clear(accountId: AccountId) = Unit
}
