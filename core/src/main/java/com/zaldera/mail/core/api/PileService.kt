package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Pile
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface PileService {
    /**
     * The current pile contents; exits separately emits each item as it leaves.
     */
    val items: StateFlow<List<PileItem>>
    /** Items leaving their pile. */
    val exits: SharedFlow<PileItem>

    /**
     * Files the conversation into the given pile.
     */
    suspend fun put(conversationId: ConversationId, pile: Pile)
    suspend fun remove(conversationId: ConversationId)

    /** Reconcile the index with account state; returns a count. */
    suspend fun reconcile(): Int
}
