/*
 * Maps message rows between JDBC and the model in both directions, keeping every column list, SQL
 * string and value list in one positional order. The readers use 1-based JDBC indexes shifted by
 * an offset, so a query that selects SUMMARY_COLS and then THREAD_COLS reads summaries at offset 0
 * and threading headers at offset SUMMARY_COUNT. The value builders produce lists whose order
 * matches the placeholders in INSERT and the two UPDATE statements. Dates travel as epoch
 * milliseconds, and enums travel by their names.
 */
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
import java.sql.ResultSet
import java.time.Instant

/**
 * Shared row mapping for [MessageSummary] and [ThreadingHeaders].
 */
object MessageRows {
    /** Columns for [MessageSummary], in the order [summary] consumes them. */
    const val SUMMARY_COUNT = 25

    // Column lists carry an `m.` table qualifier.
    const val SUMMARY_COLS =
        "m.row_id, m.id, m.account_id, m.folder_id, m.conversation_id, m.uid, " +
            "m.header_message_id, m.from_email, m.from_name, m.to_list, m.cc_list, " +
            "m.subject, m.preview, m.date, m.seen, m.flagged, m.answered, m.draft, m.forwarded, " +
            "m.deleted, m.keywords, m.has_attachments, m.size, m.pinned, m.tab"

    /** Columns for [ThreadingHeaders], in the order [threading] consumes them. */
    const val THREAD_COLS =
        "m.th_message_id, m.th_in_reply_to, m.th_references, m.th_subject, m.th_date, " +
            "m.th_participants, m.th_folder_role, m.gm_thrid, m.gm_msgid, m.th_automated"

    /**
     * Column offset+1 is row_id, which is never read, so the id comes from offset+2 and tab from
     * offset+25. With offset 0 these are JDBC columns 2 through 25. The six flag columns map in
     * order to seen, flagged, answered, draft, forwarded and deleted. A null id, account, folder
     * or conversation fails on the non-null assertion. A tab name that InboxTab does not define
     * makes valueOf throw, while a null tab stays null.
     */
    fun summary(
        rs: ResultSet,
        offset: Int = 0,
    ): MessageSummary =
        MessageSummary(
            id = MessageId(rs.getString(offset + 2)!!),
            accountId = AccountId(rs.getString(offset + 3)!!),
            folderId = FolderId(rs.getString(offset + 4)!!),
            conversationId = ConversationId(rs.getString(offset + 5)!!),
            uid = rs.longOrNull(offset + 6),
            headerMessageId = rs.getString(offset + 7),
            from = Address(rs.getString(offset + 8), rs.getString(offset + 9)),
            to = Codec.addresses(rs.getString(offset + 10)),
            cc = Codec.addresses(rs.getString(offset + 11)),
            subject = rs.getString(offset + 12),
            preview = rs.getString(offset + 13),
            date =
                Instant.ofEpochMilli(
                    rs.getLong(offset + 14),
                ),
            flags =
                Flags(
                    rs.bool(offset + 15),
                    rs.bool(offset + 16),
                    rs.bool(offset + 17),
                    rs.bool(offset + 18),
                    rs.bool(offset + 19),
                    rs.bool(offset + 20),
                    keywords = Codec.strings(rs.getString(offset + 21)).toSet(),
                ),
            hasAttachments = rs.bool(offset + 22),
            size = rs.getLong(offset + 23),
            pinned = rs.bool(offset + 24),
            tab = rs.getString(offset + 25)?.let(InboxTab::valueOf),
        )

    /**
     * Reads ten columns starting at offset+1, so offset must point just before th_message_id,
     * which is 25 after a SUMMARY_COLS prefix. Unlike summary, this takes no default offset. A
     * null or unknown folder role makes the read throw.
     */
    fun threading(
        rs: ResultSet,
        offset: Int,
    ): ThreadingHeaders =
        ThreadingHeaders(
            headerMessageId = rs.getString(offset + 1),
            inReplyTo = rs.getString(offset + 2),
            references = Codec.strings(rs.getString(offset + 3)),
            subject = rs.getString(offset + 4),
            date =
                Instant.ofEpochMilli(
                    rs.getLong(offset + 5),
                ),
            participants = Codec.addresses(rs.getString(offset + 6)),
            folderRole = FolderRole.valueOf(rs.getString(offset + 7)!!),
            gmailThreadId = rs.longOrNull(offset + 8),
            gmailMessageId = rs.longOrNull(offset + 9),
            automated = rs.bool(offset + 10),
        )

    /**
     * The 35 placeholders take the 25 values from summaryValues followed by the 10 from
     * threadingValues. row_id is not among the inserted columns.
     */
    const val INSERT =
        "INSERT INTO message(id, account_id, folder_id, role, conversation_id, uid, " +
            "header_message_id, from_email, from_name, to_list, cc_list, subject, preview, date, " +
            "seen, flagged, answered, draft, forwarded, deleted, keywords, has_attachments, size, pinned, tab, " +
            "th_message_id, th_in_reply_to, th_references, th_subject, th_date, th_participants, " +
            "th_folder_role, gm_thrid, gm_msgid, th_automated) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Summary fields plus role, by row_id, in [summaryValues] order.
    const val UPDATE_SUMMARY =
        "UPDATE message SET id = ?, account_id = ?, folder_id = ?, role = ?, conversation_id = ?, " +
            "uid = ?, header_message_id = ?, from_email = ?, from_name = ?, to_list = ?, " +
            "cc_list = ?, subject = ?, preview = ?, date = ?, seen = ?, flagged = ?, answered = ?, " +
            "draft = ?, forwarded = ?, deleted = ?, keywords = ?, has_attachments = ?, size = ?, " +
            "pinned = ?, tab = ? WHERE row_id = ?"

    // Threading fields, by row_id (in [threadingValues] order).
    const val UPDATE_THREADING =
        "UPDATE message SET th_message_id = ?, th_in_reply_to = ?, th_references = ?, th_subject = ?, " +
            "th_date = ?, th_participants = ?, th_folder_role = ?, gm_thrid = ?, gm_msgid = ?, " +
            "th_automated = ? WHERE row_id = ?"

    /**
     * Returns 25 values with role placed fourth, matching INSERT and UPDATE_SUMMARY. For the
     * update, the caller must append row_id as the 26th parameter. Keywords are sorted so an equal
     * set always encodes to the same string whatever its iteration order. The date keeps only
     * millisecond precision, which is also what summary reads back.
     */
    fun summaryValues(
        s: MessageSummary,
        role: String,
    ): List<Any?> =
        listOf(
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
        )

    /**
     * Returns ten values in THREAD_COLS order. For UPDATE_THREADING the caller appends row_id as
     * the 11th parameter. folderRole is stored by name so that threading can restore it with
     * FolderRole.valueOf.
     */
    fun threadingValues(t: ThreadingHeaders): List<Any?> =
        listOf(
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

    /** Roles hidden from the thread view. */
    val HIDDEN_ROLES = setOf("TRASH", "JUNK", "ALL")
}
