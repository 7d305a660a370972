/*
 * Selects conversations to list: one mailbox, an optional tab, filters off by default, newest
 * first, threaded.
 */
package com.zaldera.mail.core.model

data class ConversationQuery(
    val mailbox: MailboxSelector,
    val tab: InboxTab? = null,
    val unreadOnly: Boolean = false,
    val flaggedOnly: Boolean = false,
    val withAttachmentsOnly: Boolean = false,
    val sort: SortOrder = SortOrder.NEWEST_FIRST,
    val threaded: Boolean = true,
)
