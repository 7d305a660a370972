package com.zaldera.mail.core.model

import java.time.Instant

/**
 * Cheap list-row data for the inbox; no message body is held here.
 */
data class MessageSummary(
    val id: MessageId,
    val accountId: AccountId,
    val folderId: FolderId,
    val conversationId: ConversationId,
    val uid: Long?,
    val headerMessageId: String?,
    val from: Address,
    val to: List<Address>,
    val cc: List<Address> = emptyList(),
    val subject: String,
    val preview: String,
    val date: Instant,
    val flags: Flags = Flags(),
    val hasAttachments: Boolean = false,
    val size: Long = 0,
    /** Pinned to the top of the list. */
    val pinned: Boolean = false,
    /** Which inbox tab this message lands in. null = unclassified. */
    val tab: InboxTab? = null,
    /** Triage tray (Important/Updates/Receipts); null = none. */
    val tray: Tray? = null,
    /** Receipt bucket when [tray] is RECEIPTS. */
    val trayKind: ReceiptKind? = null,
    /** Snippet stating why it deserves attention (e.g. "major · 42.84 mi"); null if none. */
    val trayWhy: String? = null,
    /** Extracted money figure shown in the tray header (e.g. "$134"); null if none. */
    val trayAmount: String? = null,
    /** Screener mark for this message. */
    val screen: ScreenMark = ScreenMark.NONE,
)
