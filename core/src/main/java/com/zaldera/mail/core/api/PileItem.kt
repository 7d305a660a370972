package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.Pile
import java.time.Instant

/**
 * One filed conversation as shown in a pile. since may be null, so code sorting or aging by it
 * must handle that.
 */
data class PileItem(
    val conversationId: ConversationId,
    val accountId: AccountId,
    val pile: Pile,
    /** When it was filed. */
    val since: Instant?,
    /** The filed thread's latest subject. */
    val subject: String,
    val from: Address,
    /** A reply arrived after filing. */
    val newReply: Boolean,
    val latest: MessageSummary,
)
