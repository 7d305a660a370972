package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.MessageId

/**
 * Assigns a [ConversationId] to each message of an account.
 */
interface ThreadIndex {
    /**
     * Loads already-assigned conversation ids for the [known] messages of an account.
     */
    suspend fun load(
        accountId: AccountId,
        known: List<Pair<MessageId, ThreadingHeaders>>,
        conversations: Map<MessageId, ConversationId>,
    )

    /**
     * Assign conversation ids to [messages] and return the mapping.
     */
    suspend fun assign(
        accountId: AccountId,
        messages: List<Pair<MessageId, ThreadingHeaders>>,
        ownAddresses: Set<String>,
    ): Map<MessageId, ConversationId>

    /** Drop the state of an account. */
    fun forget(accountId: AccountId)

    /** Remove messages from the index; does nothing by default. */
    fun remove(accountId: AccountId, ids: Collection<MessageId>) {}
}
