/*
 * Converts a message summary to and from a flat serializable record and back again: `of` flattens
 * the model, and `toModel` rebuilds it. The nested `Flags` value is spread into separate boolean
 * fields plus the keyword set, and addresses go through `AddrSnap` in both directions. A round
 * trip restores every stored field, with the date cut to whole milliseconds.
 */
package com.zaldera.mail.core.ops

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Flags
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import kotlinx.serialization.Serializable
import java.time.Instant

/**
 * Serializable snapshot of a [MessageSummary]: ids are kept as their raw strings, the date as
 * epoch milliseconds and the tab by its name. Summary fields not stored here take their
 * defaults in [toModel].
 */
@Serializable
data class SummarySnap(
    val id: String,
    val accountId: String,
    val folderId: String,
    val conversationId: String,
    val uid: Long?,
    val headerMessageId: String?,
    val from: AddrSnap,
    val to: List<AddrSnap>,
    val cc: List<AddrSnap>,
    val subject: String,
    val preview: String,
    val dateMs: Long,
    val seen: Boolean,
    val flagged: Boolean,
    val answered: Boolean,
    val draft: Boolean,
    val forwarded: Boolean,
    val deleted: Boolean,
    val keywords: Set<String>,
    val hasAttachments: Boolean,
    val size: Long,
    val pinned: Boolean,
    val tab: String?,
) {
    /**
     * Each raw string is wrapped back into its id type, and the six booleans plus keywords are
     * regrouped into one `Flags`. A null tab stays null. A non-null tab name that matches no
     * `InboxTab` constant makes `valueOf` throw `IllegalArgumentException`, so stored data written
     * under a renamed constant fails here.
     */
    fun toModel(): MessageSummary = MessageSummary(
        id = MessageId(id),
        accountId = AccountId(accountId),
        folderId = FolderId(folderId),
        conversationId = ConversationId(conversationId),
        uid = uid,
        headerMessageId = headerMessageId,
        from = from.toModel(),
        to = to.map { it.toModel() },
        cc = cc.map { it.toModel() },
        subject = subject,
        preview = preview,
        date = Instant.ofEpochMilli(dateMs),
        flags = Flags(
            seen = seen,
            flagged = flagged,
            answered = answered,
            draft = draft,
            forwarded = forwarded,
            deleted = deleted,
            keywords = keywords,
        ),
        hasAttachments = hasAttachments,
        size = size,
        pinned = pinned,
        tab = tab?.let { InboxTab.valueOf(it) },
    )

    /**
     * Holds the factory in the model-to-snapshot direction, the reverse of `toModel`.
     */
    companion object {
        // `toEpochMilli` drops anything below a millisecond, so an instant of 10.0015 s stores
        // 10001 and is restored as 10.001 s. It throws `ArithmeticException` for instants whose
        // millisecond count overflows a `Long`.
        fun of(m: MessageSummary): SummarySnap = SummarySnap(
            id = m.id.value,
            accountId = m.accountId.value,
            folderId = m.folderId.value,
            conversationId = m.conversationId.value,
            uid = m.uid,
            headerMessageId = m.headerMessageId,
            from = AddrSnap.of(m.from),
            to = m.to.map { address: Address -> AddrSnap.of(address) },
            cc = m.cc.map { address: Address -> AddrSnap.of(address) },
            subject = m.subject,
            preview = m.preview,
            dateMs = m.date.toEpochMilli(),
            seen = m.flags.seen,
            flagged = m.flags.flagged,
            answered = m.flags.answered,
            draft = m.flags.draft,
            forwarded = m.flags.forwarded,
            deleted = m.flags.deleted,
            keywords = m.flags.keywords,
            hasAttachments = m.hasAttachments,
            size = m.size,
            pinned = m.pinned,
            tab = m.tab?.name,
        )
    }
}
