/*
 * Keeps each message's mailing-list header results in the list_header table and reads them back
 * joined to message rows. A discovery pass calls unscanned to get a folder's highest-UID messages
 * that have no list_header row yet, then saves its findings with putListHeaders. listMessages
 * later returns the flagged, non-deleted messages whose role is newsletter-like. pruneListHeaders
 * drops rows whose message row is gone, and both writers mark Table.OTHER dirty inside their write
 * block.
 */
package com.zaldera.mail.store

import com.zaldera.mail.core.api.ListHeaderRow
import com.zaldera.mail.core.api.ListHeaderStore
import com.zaldera.mail.core.api.ListMessage
import com.zaldera.mail.core.api.NEWSLETTER_ROLES
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageId
import java.time.Instant

/**
 * [ListHeaderStore]: per-message newsletter discovery. [listMessages] lists the messages flagged as
 * mailing-list mail. [putListHeaders] bulk-writes a batch; [unscanned]/[recentUids] drive incremental
 * discovery scans; [pruneListHeaders] removes rows whose message is gone.
 */
class SqliteListHeaderStore(private val database: Database) : ListHeaderStore {

    // Newsletter-like folder roles, inlined as SQL string literals for the IN (...) clause.
    private val roles: String = NEWSLETTER_ROLES.joinToString(",") { "'${it.name}'" }

    override suspend fun putListHeaders(rows: List<ListHeaderRow>) {
        // An empty batch returns before any write starts, so nothing is marked dirty.
        if (rows.isEmpty()) return
        database.write { c ->
            c.prepareStatement(
                "INSERT OR REPLACE INTO list_header(message_id, is_list, list_id, list_unsubscribe, one_click) VALUES (?, ?, ?, ?, ?)",
            ).use { ps ->
                for (r in rows) {
                    // INSERT OR REPLACE means a row that conflicts on a unique key is replaced
                    // instead of failing the batch.
                    ps.bindAll(r.messageId.value, r.isList, r.listId, r.listUnsubscribe, r.oneClick)
                    ps.executeUpdate()
                }
            }
            // Marked once, after every row in the batch is written, inside the same write block.
            database.markDirty(Table.OTHER)
        }
    }

    // Newsletter discovery over every newsletter-like folder, including read mail (`seen` surfaced);
    // role from the joined `message` row.
    override suspend fun listMessages(): List<ListMessage> = database.read { c ->
        val sql = """SELECT m.id, m.account_id, m.folder_id, m.role, m.uid, m.from_email, m.from_name, m.date,
                         m.seen, l.list_id, l.list_unsubscribe, l.one_click
                  FROM list_header l JOIN message m ON m.id = l.message_id
                  WHERE l.is_list = 1 AND m.deleted = 0 AND m.role IN ($roles)"""
        // No parameters are bound because the role list is inlined into the SQL text.
        c.prepareStatement(sql).use { ps ->
            ps.bindAll()
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing
                        // uid as null instead of 0.
                        add(
                            ListMessage(
                                messageId = MessageId(rs.getString(1)),
                                accountId = AccountId(rs.getString(2)),
                                folderId = FolderId(rs.getString(3)),
                                role = enumValueOf<FolderRole>(rs.getString(4)),
                                uid = rs.getLong(5).takeUnless { rs.wasNull() },
                                fromEmail = rs.getString(6),
                                fromName = rs.getString(7),
                                date = Instant.ofEpochMilli(rs.getLong(8)),
                                seen = rs.bool(9),
                                listId = rs.getString(10),
                                listUnsubscribe = rs.getString(11),
                                oneClick = rs.bool(12),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * The left join with l.message_id IS NULL keeps only messages without a header row. With limit
     * 50, it returns the 50 highest unscanned UIDs, so newer mail is scanned first.
     */
    override suspend fun unscanned(folderId: FolderId, limit: Int): List<Pair<MessageId, Long>> = database.read { c ->
        val sql =
            "SELECT m.id, m.uid FROM message m LEFT JOIN list_header l ON l.message_id = m.id WHERE m.folder_id = ? AND m.uid IS NOT NULL AND l.message_id IS NULL ORDER BY m.uid DESC LIMIT ?"
        c.prepareStatement(sql).use { ps ->
            ps.bindAll(folderId.value, limit)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(MessageId(rs.getString(1)) to rs.getLong(2)) }
            }
        }
    }

    /**
     * Returns the highest UIDs in the folder, newest first, whether or not they have been scanned.
     */
    override suspend fun recentUids(folderId: FolderId, limit: Int): List<Long> = database.read { c ->
        val sql = "SELECT uid FROM message WHERE folder_id = ? AND uid IS NOT NULL ORDER BY uid DESC LIMIT ?"
        c.prepareStatement(sql).use { ps ->
            ps.bindAll(folderId.value, limit)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getLong(1)) } }
        }
    }

    override suspend fun pruneListHeaders() {
        // Rows whose message still exists are kept, even if that message has deleted set.
        database.write { c ->
            c.update("DELETE FROM list_header WHERE NOT EXISTS (SELECT 1 FROM message m WHERE m.id = list_header.message_id)")
            database.markDirty(Table.OTHER)
        }
    }
}
