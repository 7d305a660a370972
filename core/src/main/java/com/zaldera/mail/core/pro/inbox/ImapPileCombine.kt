package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Pile

/**
 * Merge a Reply Later snapshot and a Set Aside snapshot into pile-tagged rows.
 *
 * No per-id deduplication: an id present in both snapshots yields one row
 * for each pile.
 */
internal suspend fun combineRows(
    reply: List<Conversation>,
    setAside: List<Conversation>,
): List<Pair<ConversationId, Pile>> =
    reply.map { it.id to Pile.REPLY_LATER } +
        setAside.map { it.id to Pile.SET_ASIDE }
