package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.ThreadIndex
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.MessageId
import java.util.concurrent.atomic.AtomicLong

/**
 * An in-memory [ThreadIndex] for the demo build. Messages are grouped by their Message-ID,
 * In-Reply-To and References headers against every header seen so far for the account.
 */
class FakeThreadIndex : ThreadIndex {

    /** Per account: threading header value → conversation it belongs to. */
    private val byHeader = mutableMapOf<AccountId, MutableMap<String, ConversationId>>()
    /**
     * Shared across accounts and never reset, so ids such as "work:t3" stay unique even after
     * forget.
     */
    private val counter = AtomicLong()

    override suspend fun assign(
        accountId: AccountId,
        messages: List<Pair<MessageId, ThreadingHeaders>>,
        ownAddresses: Set<String>,
    ): Map<MessageId, ConversationId> {
        val index = byHeader.getOrPut(accountId) { mutableMapOf() }
        // A MessageId repeated in one batch keeps only its last result.
        return messages.associate { (id, h) ->
            val keys = listOfNotNull(h.headerMessageId, h.inReplyTo) + h.references
            // The first indexed key wins, checked in order Message-ID, In-Reply-To, References.
            val conversation = keys.firstNotNullOfOrNull { index[it] }
                ?: ConversationId("${accountId.value}:t${counter.incrementAndGet()}")
            // All keys now point at this conversation, so later messages citing any of them join
            // it.
            keys.forEach { index[it] = conversation }
            id to conversation
        }
    }

    // Seeds the index with the conversations already known for the given messages.
    override suspend fun load(
        accountId: AccountId,
        known: List<Pair<MessageId, ThreadingHeaders>>,
        conversations: Map<MessageId, ConversationId>,
    ) {
        val index = byHeader.getOrPut(accountId) { mutableMapOf() }
        for ((id, h) in known) {
            // Messages without a known conversation add nothing.
            val c = conversations[id] ?: continue
            (listOfNotNull(h.headerMessageId, h.inReplyTo) + h.references).forEach { index[it] = c }
        }
    }

    override fun forget(accountId: AccountId) {
        byHeader.remove(accountId)
    }
}
