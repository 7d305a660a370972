package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.MessageId
import java.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Sending, scheduled sending and the outbox. */
interface MailSender {
    /** Build a prefilled draft for the given compose mode. */
    suspend fun prepare(mode: ComposeMode, source: MessageId?, accountId: AccountId? = null): Draft?
    suspend fun saveDraft(draft: Draft): Draft
    suspend fun deleteDraft(id: DraftId)
    fun draft(id: DraftId): Flow<Draft?>
    /** Queue the draft to send now (null [sendAt]) or at a future instant. */
    suspend fun send(draft: Draft, sendAt: Instant? = null): OutboxItem
    suspend fun cancel(id: DraftId): Boolean
    /**
     * As a StateFlow, this always holds a current list, and a new collector receives the latest
     * outbox contents immediately.
     */
    val outbox: StateFlow<List<OutboxItem>>
}
