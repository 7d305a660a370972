package com.zaldera.mail.core.model

/** Scope + filter for the conversation list. */
data class ConversationQuery(
    val mailbox: MailboxSelector,
    val tab: InboxTab? = null,
    val unreadOnly: Boolean = false,
    val flaggedOnly: Boolean = false,
    val withAttachmentsOnly: Boolean = false,
    val sort: SortOrder = SortOrder.NEWEST_FIRST,
    /** When true, the list shows one row per thread. */
    val threaded: Boolean = true,
    /** When set, restrict the list to this tray. */
    val tray: Tray? = null,
    /** When set, show messages bearing this tray kind. */
    val trayKind: ReceiptKind? = null,
    /** When set, show only conversations whose hold state matches (true = held). */
    val held: Boolean? = null,
    /** When true, drop pile messages from the list. */
    val hidePiles: Boolean = false,
    /** When set, show only pile messages of this [Pile] kind. */
    val pile: Pile? = null,
)
