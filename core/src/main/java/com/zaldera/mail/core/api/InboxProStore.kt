package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageSummary
import java.time.Instant

/** Marks the store exposes. */
interface InboxProStore {
    /** conversationId → value for one mark, for an account. */
    suspend fun marks(accountId: AccountId, mark: String): Map<String, String>

    /** Replace the whole mark with `values`. */
    suspend fun replaceMarks(accountId: AccountId, mark: String, values: Map<String, String>)

    /** Inbox messages without a tray reason, up to `limit`. */
    suspend fun inboxWithoutTrayWhy(limit: Int): List<MessageSummary>

    /** Sender address → count over inbox messages since `since`. */
    suspend fun inboxSenders(since: Instant): Map<String, Int>

    /** Addresses the user has written to. */
    suspend fun writtenAddresses(): List<String>
}
