package com.zaldera.mail.store

import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Flags
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.ScreenMark
import com.zaldera.mail.core.model.Tray
import java.sql.ResultSet
import java.time.Instant

/**
 * Column lists, SQL statements and row binding for the `message` table.
 */
object MessageRows {

    /** The [MessageSummary] projection's columns, in [summary] read order. */
    const val SUMMARY_COLS: String = "m.row_id, m.id, m.account_id, m.folder_id, m.conversation_id, m.uid, m.header_message_id, m.from_email, m.from_name, m.to_list, m.cc_list, m.subject, m.preview, m.date, m.seen, m.flagged, m.answered, m.draft, m.forwarded, m.deleted, m.keywords, m.has_attachments, m.size, m.pinned, m.tab, m.tray, m.tray_kind, m.tray_why, m.tray_amount, m.screen"

    /** Number of columns in [SUMMARY_COLS]. */
    const val SUMMARY_COUNT: Int = 30

    /** The [ThreadingHeaders] projection's columns, in [threading] read order. */
    const val THREAD_COLS: String = "m.th_message_id, m.th_in_reply_to, m.th_references, m.th_subject, m.th_date, m.th_participants, m.th_folder_role, m.gm_thrid, m.gm_msgid, m.th_automated"

    /**
     * Placeholder order is the 30 values of summaryValues followed by the 10 of threadingValues,
     * 40 in all, so bind those two lists concatenated. row_id is not listed, so this statement
     * never sets it. screen is stored as the ScreenMark ordinal, so reordering that enum changes
     * what existing rows decode to, while tab, tray and tray_kind are stored by name. Keywords are
     * sorted before encoding, so the same set always gives the same stored string.
     */
    const val INSERT: String = "INSERT INTO message(id, account_id, folder_id, role, conversation_id, uid, header_message_id, from_email, from_name, to_list, cc_list, subject, preview, date, seen, flagged, answered, draft, forwarded, deleted, keywords, has_attachments, size, pinned, tab, tray, tray_kind, tray_why, tray_amount, screen, th_message_id, th_in_reply_to, th_references, th_subject, th_date, th_participants, th_folder_role, gm_thrid, gm_msgid, th_automated) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Binds the 30 summaryValues in order and then the target row_id as the 31st parameter. role
     * is written here but never read back by summary, so it has to come from the caller each time
     * rather than from a decoded MessageSummary. The threading columns are left untouched.
     */
    const val UPDATE_SUMMARY: String = "UPDATE message SET id = ?, account_id = ?, folder_id = ?, role = ?, conversation_id = ?, uid = ?, header_message_id = ?, from_email = ?, from_name = ?, to_list = ?, cc_list = ?, subject = ?, preview = ?, date = ?, seen = ?, flagged = ?, answered = ?, draft = ?, forwarded = ?, deleted = ?, keywords = ?, has_attachments = ?, size = ?, pinned = ?, tab = ?, tray = ?, tray_kind = ?, tray_why = ?, tray_amount = ?, screen = ? WHERE row_id = ?"

    /**
     * Binds the 10 threadingValues in order and then row_id as the 11th parameter. th_folder_role
     * holds the FolderRole name, and threading decodes it with valueOf, which throws on a name the
     * enum doesn't have. Summary columns are left untouched.
     */
    const val UPDATE_THREADING: String = "UPDATE message SET th_message_id = ?, th_in_reply_to = ?, th_references = ?, th_subject = ?, th_date = ?, th_participants = ?, th_folder_role = ?, gm_thrid = ?, gm_msgid = ?, th_automated = ? WHERE row_id = ?"

    /**
     * Roles whose rows are treated as hidden. Keys are the canonical role
     * strings as they appear in the `role` column.
     */
    val HIDDEN_ROLES: Set<String> = setOf("TRASH", "JUNK", "ALL")

    /**
     * Reads one message summary row by positional index. [o] shifts every
     * index by a fixed amount so callers that prepend extra columns reuse this
     * without duplicating the decoding. The tray and receipt-kind columns are
     * stored by `name` and decoded via firstOrNull, so an unknown value
     * resolves to null; an out-of-range screen ordinal falls back to
     * [ScreenMark.NONE].
     */
    fun summary(rs: ResultSet, o: Int = 0): MessageSummary = MessageSummary(
        id = MessageId(rs.getString(o + 2)),
        accountId = AccountId(rs.getString(o + 3)),
        folderId = FolderId(rs.getString(o + 4)),
        conversationId = ConversationId(rs.getString(o + 5)),
        uid = rs.longOrNull(o + 6),
        headerMessageId = rs.getString(o + 7),
        from = Address(rs.getString(o + 8), rs.getString(o + 9)),
        to = Codec.addresses(rs.getString(o + 10)),
        cc = Codec.addresses(rs.getString(o + 11)),
        subject = rs.getString(o + 12),
        preview = rs.getString(o + 13),
        date = Instant.ofEpochMilli(rs.getLong(o + 14)),
        flags = Flags(
            seen = rs.bool(o + 15),
            flagged = rs.bool(o + 16),
            answered = rs.bool(o + 17),
            draft = rs.bool(o + 18),
            forwarded = rs.bool(o + 19),
            deleted = rs.bool(o + 20),
            keywords = Codec.strings(rs.getString(o + 21)).toSet(),
        ),
        hasAttachments = rs.bool(o + 22),
        size = rs.getLong(o + 23),
        pinned = rs.bool(o + 24),
        tab = rs.getString(o + 25)?.let { InboxTab.valueOf(it) },
        tray = rs.getString(o + 26)?.let { s -> Tray.entries.firstOrNull { it.name == s } },
        trayKind = rs.getString(o + 27)?.let { k -> ReceiptKind.entries.firstOrNull { it.name == k } },
        trayWhy = rs.getString(o + 28),
        trayAmount = rs.getString(o + 29),
        screen = ScreenMark.entries.getOrNull(rs.getInt(o + 30)) ?: ScreenMark.NONE,
    )

    /** See [summary] — the same [o] contract, for the threading columns. */
    fun threading(rs: ResultSet, o: Int): ThreadingHeaders = ThreadingHeaders(
        headerMessageId = rs.getString(o + 1),
        inReplyTo = rs.getString(o + 2),
        references = Codec.strings(rs.getString(o + 3)),
        subject = rs.getString(o + 4),
        date = Instant.ofEpochMilli(rs.getLong(o + 5)),
        participants = Codec.addresses(rs.getString(o + 6)),
        folderRole = FolderRole.valueOf(rs.getString(o + 7)),
        gmailThreadId = rs.longOrNull(o + 8),
        gmailMessageId = rs.longOrNull(o + 9),
        automated = rs.bool(o + 10),
    )

    /**
     * Builds the summary part of [INSERT]'s parameter values, in column order,
     * from a summary plus the caller's resolved [role] (the one value
     * [MessageSummary] doesn't carry).
     */
    fun summaryValues(s: MessageSummary, role: String): List<Any?> = listOf(
        s.id.value,
        s.accountId.value,
        s.folderId.value,
        role,
        s.conversationId.value,
        s.uid,
        s.headerMessageId,
        s.from.email,
        s.from.name,
        Codec.addresses(s.to),
        Codec.addresses(s.cc),
        s.subject,
        s.preview,
        s.date.toEpochMilli(),
        s.flags.seen,
        s.flags.flagged,
        s.flags.answered,
        s.flags.draft,
        s.flags.forwarded,
        s.flags.deleted,
        Codec.strings(s.flags.keywords.sorted()),
        s.hasAttachments,
        s.size,
        s.pinned,
        s.tab?.name,
        s.tray?.name,
        s.trayKind?.name,
        s.trayWhy,
        s.trayAmount,
        s.screen.ordinal,
    )

    /** See [summaryValues]. */
    fun threadingValues(t: ThreadingHeaders): List<Any?> = listOf(
        t.headerMessageId,
        t.inReplyTo,
        Codec.strings(t.references),
        t.subject,
        t.date.toEpochMilli(),
        Codec.addresses(t.participants),
        t.folderRole.name,
        t.gmailThreadId,
        t.gmailMessageId,
        t.automated,
    )

}
