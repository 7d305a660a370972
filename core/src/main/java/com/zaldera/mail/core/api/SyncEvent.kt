/*
 * Sync reports its outcomes as sealed events, such as a batch of new message summaries for one
 * account, or a failure carrying its MailError.
 */
package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageSummary

/** Events produced by mail sync. */
sealed interface SyncEvent {
    data class NewMail(
        val accountId: AccountId,
        val messages: List<MessageSummary>,
    ) : SyncEvent

    data class Failed(
        val error: MailError,
    ) : SyncEvent
}
