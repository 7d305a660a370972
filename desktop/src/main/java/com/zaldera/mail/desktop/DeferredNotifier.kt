/*
 * Forwards every notification to a target Notifier that may be set later; calls with no target are
 * dropped, except the unread count, which is kept and replayed when a target is set.
 */
package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.NewMailNotification
import com.zaldera.mail.core.api.Notifier
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId

/**
 * Reenvía los avisos al notificador de destino cuando lo hay y recuerda el último contador de
 * no leídos para pasárselo en cuanto se asigna.
 */
internal class DeferredNotifier : Notifier {

    @Volatile
    var target: Notifier? = null
        set(value) {
            // Replays the stored count to the new target: setUnreadCount(5) with no target, then
            // setting a target, calls its setUnreadCount(5); setting null keeps the count.
            field = value
            val it = lastCount
            if (it != null) value?.setUnreadCount(it)
        }

    @Volatile private var lastCount: Int? = null

    override fun newMail(notification: NewMailNotification, onOpen: (MessageId) -> Unit) =
        target?.newMail(notification, onOpen) ?: Unit

    override fun setUnreadCount(count: Int) {
        // Stored before forwarding, so a target set later still receives it.
        lastCount = count
        target?.setUnreadCount(count)
    }

    override fun problem(accountId: AccountId?, title: String, text: String) =
        target?.problem(accountId, title, text) ?: Unit

    override fun problemGroup(accountIds: List<AccountId>, title: String, text: String, onOpen: () -> Unit) =
        target?.problemGroup(accountIds, title, text, onOpen) ?: Unit

    override fun clear(accountId: AccountId) =
        target?.clear(accountId) ?: Unit

    override fun reminder(title: String, text: String, onOpen: () -> Unit) =
        target?.reminder(title, text, onOpen) ?: Unit
}
