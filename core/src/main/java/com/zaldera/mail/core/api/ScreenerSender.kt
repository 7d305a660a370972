package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.Tray
import java.time.Instant

/**
 * One screener candidate — the sender-level roll-up of its messages.
 * Pure: no platform types.
 */
data class ScreenerSender(
    /** Representative sender address. */
    val email: String,
    val name: String?,
    /** Account this candidate was screened in. */
    val accountId: AccountId,
    /** Newest message of the group. */
    val subject: String,
    val preview: String,
    val date: Instant,
    /** Where approve would put it. */
    val guess: Tray,
    /** Receipt kind; null = plain person. */
    val kind: ReceiptKind?,
    /** Reason for the guess, if any. */
    val why: String?,
    val messageIds: List<MessageId>,
    val conversationIds: List<ConversationId>,
    /** Group id ("list:<id>"); null for plain senders. */
    val listId: String? = null,
    /** People the current message @-mentions; empty by default. */
    val mentions: List<String> = emptyList(),
) {
    val domain: String
        get() = email.substringAfter('@', "")

    /** Display name of the `list:` group, or null. */
    val listName: String?
        get() = listId?.removePrefix("list:")
}
