package com.zaldera.mail.store

import com.zaldera.mail.core.api.AccountMirror
import com.zaldera.mail.core.api.CorrespondentLookup
import com.zaldera.mail.core.api.FolderSyncState
import com.zaldera.mail.core.api.InboxProStore
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.OperationJournal
import com.zaldera.mail.core.api.ScreenDecision
import com.zaldera.mail.core.api.SearchHit
import com.zaldera.mail.core.api.SearchIndex
import com.zaldera.mail.core.api.SearchQuery
import com.zaldera.mail.core.api.SenderBookStore
import com.zaldera.mail.core.api.SenderEntry
import com.zaldera.mail.core.api.StoredOperation
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.api.TrayChoice
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.Attachment
import com.zaldera.mail.core.model.AttachmentId
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.OperationId
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.core.model.ScreenMark
import com.zaldera.mail.core.model.SortOrder
import com.zaldera.mail.core.model.conversationOf
import java.sql.Connection
import java.sql.ResultSet
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow

/**
 * The SQLite mail store: one [Database] and its [BlobStore] behind every store port the app hands
 * on: reads ([MailStore]), writes ([MailStoreWriter]), search ([SearchIndex]), the account mirror,
 * the sender book, the operation journal, correspondent lookups and the Inbox Pro marks.
 *
 * Message rows go through [MessageRows] over plain JDBC; bodies, contacts, the journal, the book and
 * the marks through the SQLDelight queries of [Database.db]. The search index (`message_fts`) shares
 * its rowid with `message.row_id` and is kept here on every write.
 */
class SqliteStore(
    private val database: Database,
    private val blobs: BlobStore,
    zone: ZoneId,
    clock: Clock,
) : MailStore, MailStoreWriter, SearchIndex, AccountMirror, SenderBookStore, CorrespondentLookup,
    OperationJournal, InboxProStore, AutoCloseable {

    private val db get() = database.db
    private val engine = SearchEngine(this, zone, clock)

    /** Newsletter list headers, kept in the same database. */
    val listHeaders: SqliteListHeaderStore = SqliteListHeaderStore(database)

    /** (id, email, display name) of every mirrored account; `account:` search terms resolve here. */
    fun accounts(c: Connection): List<Triple<String, String, String>> =
        c.rows("SELECT id, email, display_name FROM account ORDER BY id", emptyList()) {
            Triple(it.getString(1), it.getString(2), it.getString(3))
        }

    override fun close() = database.close()

    // ---------------------------------------------------------------- folders

    override fun folders(): Flow<List<Folder>> =
        database.observe(Table.FOLDERS, Table.MESSAGES) { c -> folders(c, "", emptyList()) }

    override fun folders(accountId: AccountId): Flow<List<Folder>> =
        database.observe(Table.FOLDERS, Table.MESSAGES) { c ->
            folders(c, "WHERE f.account_id = ?", listOf(accountId.value))
        }

    override fun folder(id: FolderId): Flow<Folder?> =
        database.observe(Table.FOLDERS, Table.MESSAGES) { c ->
            folders(c, "WHERE f.id = ?", listOf(id.value)).firstOrNull()
        }

    /** Folders with their counts taken from the messages they hold. */
    private fun folders(c: Connection, where: String, args: List<Any?>): List<Folder> =
        c.rows(
            "SELECT f.id, f.account_id, f.server_id, f.name, f.role, f.parent_id, f.is_favorite, " +
                "f.is_subscribed, f.ord, f.is_label, " +
                "(SELECT count(*) FROM message m WHERE m.folder_id = f.id AND m.seen = 0), " +
                "(SELECT count(*) FROM message m WHERE m.folder_id = f.id) " +
                "FROM folder f $where ORDER BY f.account_id, f.ord, f.name",
            args,
        ) { rs ->
            Folder(
                id = FolderId(rs.getString(1)),
                accountId = AccountId(rs.getString(2)),
                serverId = rs.getString(3),
                name = rs.getString(4),
                role = FolderRole.valueOf(rs.getString(5)),
                parentId = rs.getString(6)?.let(::FolderId),
                unreadCount = rs.getInt(11),
                totalCount = rs.getInt(12),
                isFavorite = rs.bool(7),
                isSubscribed = rs.bool(8),
                order = rs.getInt(9),
                isLabel = rs.bool(10),
            )
        }

    // ---------------------------------------------------------------- lists

    override fun unreadCount(mailbox: MailboxSelector, tab: InboxTab?): Flow<Int> =
        database.observe(Table.MESSAGES) { c ->
            // An untabbed message counts toward every tab.
            val f = Filter().mailbox(mailbox).and("m.seen = 0")
            tab?.let { f.and("(m.tab IS NULL OR m.tab = ?)", it.name) }
            c.rows("SELECT count(*) FROM message m WHERE ${f.sql}", f.args) { it.getInt(1) }.first()
        }

    override fun conversations(query: ConversationQuery, limit: Int): Flow<List<Conversation>> =
        database.observe(Table.MESSAGES, Table.OTHER) { c -> conversations(c, query, limit) }

    override fun conversationCount(query: ConversationQuery): Flow<Int?> =
        database.observe(Table.MESSAGES, Table.OTHER) { c ->
            val f = filterOf(query)
            val what = if (query.threaded) "count(DISTINCT m.conversation_id)" else "count(*)"
            c.rows("SELECT $what FROM message m WHERE ${f.sql}", f.args) { it.getInt(1) }.first()
        }

    override fun conversationMessages(id: ConversationId): Flow<List<MessageSummary>> =
        database.observe(Table.MESSAGES) { c -> threads(c, listOf(id.value))[id].orEmpty() }

    override fun message(id: MessageId): Flow<MessageSummary?> =
        database.observe(Table.MESSAGES) { c ->
            c.rows("SELECT ${MessageRows.SUMMARY_COLS} FROM message m WHERE m.id = ?", listOf(id.value)) {
                MessageRows.summary(it)
            }.firstOrNull()
        }

    override fun body(id: MessageId): Flow<MessageBody?> =
        database.observe(Table.BODIES) { readBody(id) }

    /**
     * One page of the list. Threaded, a row is a conversation placed by its newest matching
     * message: subject and account come from that message, counts, flags and folders from the
     * whole thread view, pinned from the matches. Pinned rows come first.
     */
    private fun conversations(c: Connection, q: ConversationQuery, limit: Int): List<Conversation> {
        val f = filterOf(q)
        val dir = if (q.sort == SortOrder.NEWEST_FIRST) "DESC" else "ASC"
        if (!q.threaded) {
            return c.rows(
                "SELECT ${MessageRows.SUMMARY_COLS} FROM message m WHERE ${f.sql} " +
                    "ORDER BY m.pinned DESC, m.date $dir, m.row_id $dir LIMIT ?",
                f.args + limit,
            ) { MessageRows.summary(it) }.map { m -> conversationOf(listOf(m)) }
        }
        val page = c.rows(
            "SELECT m.conversation_id, max(m.pinned) AS p, max(m.date) AS d FROM message m WHERE ${f.sql} " +
                "GROUP BY m.conversation_id ORDER BY p DESC, d $dir LIMIT ?",
            f.args + limit,
        ) { it.getString(1) }
        if (page.isEmpty()) return emptyList()
        val inPage = page.joinToString(",") { "?" }
        val matches = c.rows(
            "SELECT ${MessageRows.SUMMARY_COLS} FROM message m WHERE ${f.sql} AND m.conversation_id IN ($inPage)",
            f.args + page,
        ) { MessageRows.summary(it) }.groupBy { it.conversationId }
        val threads = threads(c, page)
        return page.mapNotNull { id ->
            val cid = ConversationId(id)
            val scope = matches[cid] ?: return@mapNotNull null
            conversationOf(scope, threads[cid].orEmpty().ifEmpty { scope })
        }
    }

    /** The thread view ([threadView]) of each of the conversations [ids]. */
    private fun threads(c: Connection, ids: List<String>): Map<ConversationId, List<MessageSummary>> =
        c.rows(
            "SELECT ${MessageRows.SUMMARY_COLS}, m.role FROM message m " +
                "WHERE m.conversation_id IN (${ids.joinToString(",") { "?" }})",
            ids,
        ) { MessageRows.summary(it) to it.getString(MessageRows.SUMMARY_COUNT + 1) }
            .groupBy { it.first.conversationId }
            .mapValues { (_, rows) ->
                threadView(
                    rows,
                    role = { it.second },
                    key = { it.first.headerMessageId ?: it.first.id.value },
                    date = { it.first.date.toEpochMilli() },
                ).map { it.first }
            }

    /** A WHERE clause over `message m` and its parameters, in order. */
    private class Filter {
        val sql = StringBuilder("1 = 1")
        val args = ArrayList<Any?>()

        fun and(cond: String, vararg values: Any?): Filter = apply {
            sql.append(" AND ").append(cond)
            args.addAll(values)
        }

        fun mailbox(mailbox: MailboxSelector): Filter = when (mailbox) {
            is MailboxSelector.Unified -> and("m.role = ?", mailbox.role.name)
            is MailboxSelector.InFolder -> and("m.folder_id = ?", mailbox.folderId.value)
            // Flagged spans every folder but the excluded ones and the ALL folder, which would
            // count a message twice.
            MailboxSelector.Flagged -> and(
                "m.flagged = 1 AND m.role NOT IN (?, ?, ?)",
                FolderRole.TRASH.name, FolderRole.JUNK.name, FolderRole.ALL.name,
            )
        }

        /** A thread is in a pile when one of its INBOX messages has the keyword or a local mark. */
        fun inPile(piles: Collection<Pile>, inside: Boolean): Filter {
            val any = piles.joinToString(" OR ") {
                "instr(char(30) || lower(p.keywords) || char(30), char(30) || lower(?) || char(30)) > 0 OR " +
                    "EXISTS (SELECT 1 FROM mark_index k WHERE k.account_id = p.account_id AND k.mark = ? " +
                    "AND k.header_message_id = p.header_message_id)"
            }
            val values = listOf<Any?>(FolderRole.INBOX.name) + piles.flatMap { listOf(it.keyword, it.name) }
            return and(
                (if (inside) "" else "NOT ") + "EXISTS (SELECT 1 FROM message p WHERE " +
                    "p.conversation_id = m.conversation_id AND p.role = ? AND ($any))",
                *values.toTypedArray(),
            )
        }
    }

    private fun filterOf(q: ConversationQuery): Filter = Filter().mailbox(q.mailbox).apply {
        // A message without a tab or tray shows under every tab and tray.
        q.tab?.let { and("(m.tab IS NULL OR m.tab = ?)", it.name) }
        if (q.unreadOnly) and("m.seen = 0")
        if (q.flaggedOnly) and("m.flagged = 1")
        if (q.withAttachmentsOnly) and("m.has_attachments = 1")
        q.tray?.let { and("(m.tray IS NULL OR m.tray = ?)", it.name) }
        q.trayKind?.let { and("m.tray_kind = ?", it.name) }
        when (q.held) {
            true -> and("m.screen = ?", ScreenMark.HELD.ordinal)
            false -> and("m.screen NOT IN (?, ?)", ScreenMark.HELD.ordinal, ScreenMark.OUT.ordinal)
            null -> Unit
        }
        q.pile?.let { inPile(listOf(it), inside = true) }
        if (q.hidePiles) inPile(Pile.entries, inside = false)
    }

    // ---------------------------------------------------------------- writes

    override suspend fun <T> transaction(block: suspend MailStoreWriter.() -> T): T =
        database.transaction { block(this@SqliteStore) }

    override suspend fun releaseMemory() = database.releaseMemory()

    /**
     * Folders are matched by server id, so a re-synced folder keeps its stored id and its messages.
     * Folders gone from the server take their messages with them.
     */
    override suspend fun replaceFolders(accountId: AccountId, folders: List<Folder>) {
        database.write { c ->
            val existing = c.rows("SELECT server_id, id FROM folder WHERE account_id = ?", listOf(accountId.value)) {
                it.getString(1) to it.getString(2)
            }.toMap()
            val incoming = folders.map { f -> existing[f.serverId]?.let { f.copy(id = FolderId(it)) } ?: f }
            val keep = incoming.map { it.id.value }.toSet()
            removeFolders(c, existing.values.filterNot { it in keep })
            c.prepareStatement(
                "INSERT OR REPLACE INTO folder(id, account_id, server_id, name, role, parent_id, is_favorite, " +
                    "is_subscribed, ord, is_label) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            ).use { ps ->
                for (f in incoming) {
                    ps.bindAll(
                        f.id.value, accountId.value, f.serverId, f.name, f.role.name, f.parentId?.value,
                        f.isFavorite, f.isSubscribed, f.order, f.isLabel,
                    )
                    ps.executeUpdate()
                }
            }
            // A folder whose role changed carries its messages along.
            for (f in incoming) c.update("UPDATE message SET role = ? WHERE folder_id = ? AND role <> ?", f.role.name, f.id.value, f.role.name)
            database.markDirty(Table.FOLDERS, Table.MESSAGES)
        }
    }

    override suspend fun folderSyncState(folderId: FolderId): FolderSyncState? = database.read { c ->
        c.rows(
            "SELECT uid_validity, uid_next, highest_modseq, oldest_synced_uid, last_sync FROM folder_sync WHERE folder_id = ?",
            listOf(folderId.value),
        ) { rs ->
            FolderSyncState(
                folderId = folderId,
                uidValidity = rs.getLong(1),
                uidNext = rs.getLong(2),
                highestModSeq = rs.longOrNull(3),
                oldestSyncedUid = rs.longOrNull(4),
                lastSync = Instant.ofEpochMilli(rs.getLong(5)),
            )
        }.firstOrNull()
    }

    override suspend fun saveFolderSyncState(state: FolderSyncState) {
        database.write { c ->
            c.prepareStatement(
                "INSERT OR REPLACE INTO folder_sync(folder_id, uid_validity, uid_next, highest_modseq, " +
                    "oldest_synced_uid, last_sync) VALUES (?, ?, ?, ?, ?, ?)",
            ).use { ps ->
                ps.bindAll(
                    state.folderId.value, state.uidValidity, state.uidNext, state.highestModSeq,
                    state.oldestSyncedUid, state.lastSync.toEpochMilli(),
                )
                ps.executeUpdate()
            }
            database.markDirty(Table.FOLDERS)
        }
    }

    /**
     * A message's role is its folder's role; a folder not stored yet takes the role its threading
     * headers carry. New messages count toward their correspondents (received from the sender,
     * sent to the recipients of a Sent message).
     */
    override suspend fun upsertMessages(records: List<MessageRecord>) {
        if (records.isEmpty()) return
        database.write { c ->
            val roles = folderRoles(c)
            for ((s, t) in records) {
                val role = roles[s.folderId.value] ?: t.folderRole.name
                val rowId = rowIdOf(c, s.id.value)
                if (rowId == null) {
                    c.prepareStatement(MessageRows.INSERT).use { ps ->
                        bindAll(ps, (MessageRows.summaryValues(s, role) + MessageRows.threadingValues(t)).toTypedArray())
                        ps.executeUpdate()
                    }
                    val row = c.rows("SELECT last_insert_rowid()", emptyList()) { it.getLong(1) }.first()
                    ftsPut(c, row, s, bodyText(s.id.value) ?: "")
                    touchContacts(s, role)
                } else {
                    c.prepareStatement(MessageRows.UPDATE_SUMMARY).use { ps ->
                        bindAll(ps, (MessageRows.summaryValues(s, role) + rowId).toTypedArray())
                        ps.executeUpdate()
                    }
                    c.prepareStatement(MessageRows.UPDATE_THREADING).use { ps ->
                        bindAll(ps, (MessageRows.threadingValues(t) + rowId).toTypedArray())
                        ps.executeUpdate()
                    }
                    ftsPut(c, rowId, s, null)
                }
            }
            database.markDirty(Table.MESSAGES)
        }
    }

    override suspend fun updateMessages(ids: Collection<MessageId>, transform: (MessageSummary) -> MessageSummary) {
        if (ids.isEmpty()) return
        database.write { c ->
            val roles = folderRoles(c)
            for (id in ids.distinct()) {
                val (rowId, old, oldRole) = c.rows(
                    "SELECT ${MessageRows.SUMMARY_COLS}, m.role FROM message m WHERE m.id = ?",
                    listOf(id.value),
                ) { Triple(it.getLong(1), MessageRows.summary(it), it.getString(MessageRows.SUMMARY_COUNT + 1)) }
                    .firstOrNull() ?: continue
                val new = transform(old)
                if (new == old) continue
                c.prepareStatement(MessageRows.UPDATE_SUMMARY).use { ps ->
                    val role = roles[new.folderId.value] ?: oldRole
                    bindAll(ps, (MessageRows.summaryValues(new, role) + rowId).toTypedArray())
                    ps.executeUpdate()
                }
                ftsPut(c, rowId, new, null)
            }
            database.markDirty(Table.MESSAGES)
        }
    }

    override suspend fun removeMessages(ids: Collection<MessageId>) {
        if (ids.isEmpty()) return
        database.write { c -> deleteMessages(c, ids.map { it.value }) }
    }

    override suspend fun messageIdsByUid(folderId: FolderId): Map<Long, MessageId> = database.read { c ->
        c.rows("SELECT uid, id FROM message WHERE folder_id = ? AND uid IS NOT NULL", listOf(folderId.value)) {
            it.getLong(1) to MessageId(it.getString(2))
        }.toMap()
    }

    /**
     * Bodies over [BlobStore.INLINE_LIMIT] go to the blob store. Attachments keep the bytes already
     * fetched for them; blobs nothing points at any more are deleted once the write commits.
     */
    override suspend fun putBody(body: MessageBody) {
        database.write { c ->
            val id = body.messageId.value
            val q = db.bodyQueries
            val old = q.body(id).executeAsOneOrNull()
            val oldAttachments = q.attachments(id).executeAsList().associateBy { it.id }
            val (html, htmlBlob) = inlineOrBlob(body.html)
            val (plain, plainBlob) = inlineOrBlob(body.plain)
            q.upsertBody(
                id, html, htmlBlob, plain, plainBlob, Codec.addresses(body.replyTo), Codec.addresses(body.bcc),
                body.inReplyTo, Codec.strings(body.references), body.listUnsubscribe,
            )
            q.deleteAttachments(id)
            body.attachments.forEachIndexed { i, a ->
                val kept = oldAttachments[a.id.value]
                q.insertAttachment(
                    a.id.value, id, i.toLong(), a.partId, a.fileName, a.mimeType, a.size, a.contentId,
                    if (a.isInline) 1 else 0, if (a.downloaded || kept?.downloaded == 1L) 1 else 0, kept?.blob,
                )
            }
            collect(listOfNotNull(old?.html_blob, old?.plain_blob) + oldAttachments.values.mapNotNull { it.blob })
            // The body's words join the message's search entry.
            c.update(
                "UPDATE message_fts SET body = ? WHERE rowid = (SELECT row_id FROM message WHERE id = ?)",
                body.plain ?: body.html?.let(Codec::htmlToText) ?: "", id,
            )
            database.markDirty(Table.MESSAGES)
        }
    }

    override suspend fun reassignConversations(assignments: Map<MessageId, ConversationId>) {
        if (assignments.isEmpty()) return
        database.write { c ->
            c.prepareStatement("UPDATE message SET conversation_id = ? WHERE id = ?").use { ps ->
                for ((id, conversation) in assignments) {
                    ps.bindAll(conversation.value, id.value)
                    ps.executeUpdate()
                }
            }
            database.markDirty(Table.MESSAGES)
        }
    }

    override suspend fun threadingHeaders(accountId: AccountId): List<Pair<MessageId, ThreadingHeaders>> =
        database.read { c ->
            c.rows("SELECT m.id, ${MessageRows.THREAD_COLS} FROM message m WHERE m.account_id = ?", listOf(accountId.value)) {
                MessageId(it.getString(1)) to MessageRows.threading(it, 1)
            }
        }

    override suspend fun conversationAssignments(accountId: AccountId): Map<MessageId, ConversationId> =
        database.read {
            db.messageQueries.conversationAssignments(accountId.value).executeAsList()
                .associate { MessageId(it.id) to ConversationId(it.conversation_id) }
        }

    // ---------------------------------------------------------------- search

    override suspend fun search(query: SearchQuery, limit: Int): List<SearchHit> =
        database.read { c -> engine.search(c, query, limit) }

    override suspend fun index(message: MessageSummary, bodyText: String?) {
        database.write { c ->
            rowIdOf(c, message.id.value)?.let { ftsPut(c, it, message, bodyText ?: "") }
            database.markDirty(Table.MESSAGES)
        }
    }

    override suspend fun remove(ids: Collection<MessageId>) {
        database.write { c ->
            for (id in ids) c.update("DELETE FROM message_fts WHERE rowid = (SELECT row_id FROM message WHERE id = ?)", id.value)
            database.markDirty(Table.MESSAGES)
        }
    }

    /** Correspondents whose address or a word of whose name starts with [prefix], the most written to first. */
    override suspend fun suggestPeople(prefix: String, limit: Int): List<Address> {
        val p = Codec.fold(prefix.trim())
        if (p.isEmpty()) return emptyList()
        val like = p.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        return database.read {
            db.extrasQueries.suggest("$like%", "% $like%", limit.toLong()).executeAsList().map { Address(it.email, it.name) }
        }
    }

    // ---------------------------------------------------------------- accounts

    override suspend fun upsertAccount(account: Account) {
        database.write { c ->
            val own = (listOf(account.email) + account.identities.map { it.email }).map { it.lowercase() }.distinct()
            c.update(
                "INSERT OR REPLACE INTO account(id, email, display_name, own_addresses) VALUES (?, ?, ?, ?)",
                account.id.value, account.email, account.displayName, Codec.strings(own),
            )
            database.markDirty(Table.FOLDERS)
        }
    }

    /** The account goes with its folders, messages and marks. */
    override suspend fun removeAccount(id: AccountId) {
        database.write { c ->
            removeFolders(c, c.rows("SELECT id FROM folder WHERE account_id = ?", listOf(id.value)) { it.getString(1) })
            deleteMessages(c, c.rows("SELECT id FROM message WHERE account_id = ?", listOf(id.value)) { it.getString(1) })
            c.update("DELETE FROM mark_index WHERE account_id = ?", id.value)
            c.update("DELETE FROM account WHERE id = ?", id.value)
            database.markDirty(Table.FOLDERS, Table.OTHER)
        }
    }

    // ---------------------------------------------------------------- sender book

    override suspend fun loadBook(): List<SenderEntry>? = database.read {
        db.extrasQueries.book().executeAsList().map { b ->
            SenderEntry(
                pattern = b.pattern,
                screen = b.screen?.let { s -> ScreenDecision.entries.firstOrNull { it.name == s } },
                screenAccount = b.screen_account,
                tray = b.tray?.let { t -> TrayChoice.entries.firstOrNull { it.name == t } },
                decidedAt = b.decided_at,
                decidedBy = b.decided_by,
            )
        }
    }

    override suspend fun putEntries(entries: List<SenderEntry>) {
        if (entries.isEmpty()) return
        database.write {
            for (e in entries) {
                db.extrasQueries.putBookEntry(e.pattern, e.screen?.name, e.screenAccount, e.tray?.name, e.decidedAt, e.decidedBy)
            }
        }
    }

    // ---------------------------------------------------------------- correspondents

    /** Someone the user has written to. */
    override suspend fun isKnownCorrespondent(email: String): Boolean = database.read {
        (db.extrasQueries.sentCount(email.lowercase()).executeAsOneOrNull() ?: 0L) > 0L
    }

    override suspend fun isReplyToOwnMessage(accountId: AccountId, messageIds: Collection<String>): Boolean {
        if (messageIds.isEmpty()) return false
        val ids = messageIds.distinct()
        return database.read { c ->
            c.rows(
                "SELECT 1 FROM message WHERE account_id = ? AND role = ? AND header_message_id IN " +
                    "(${ids.joinToString(",") { "?" }}) LIMIT 1",
                listOf<Any?>(accountId.value, FolderRole.SENT.name) + ids,
            ) { true }.isNotEmpty()
        }
    }

    /** INBOX messages from an exact address, or from an `@domain` pattern that takes subdomains too. */
    override suspend fun inboxMessagesFrom(pattern: String): List<MessageId> {
        val p = pattern.trim().lowercase()
        val (cond, args) = if (p.startsWith("@")) {
            val d = p.drop(1).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
            "(lower(from_email) LIKE ? ESCAPE '\\' OR lower(from_email) LIKE ? ESCAPE '\\')" to listOf("%@$d", "%.$d")
        } else {
            "lower(from_email) = ?" to listOf(p)
        }
        return database.read { c ->
            c.rows("SELECT id FROM message WHERE role = ? AND $cond ORDER BY date DESC", listOf(FolderRole.INBOX.name) + args) {
                MessageId(it.getString(1))
            }
        }
    }

    // ---------------------------------------------------------------- operation journal

    override suspend fun put(op: StoredOperation) {
        database.write {
            db.extrasQueries.insertOperation(
                op.id.value, op.accountId.value, op.type, op.payload, op.state, op.attempts.toLong(), op.lastError,
                op.createdAt.toEpochMilli(), op.updatedAt.toEpochMilli(),
            )
        }
    }

    override suspend fun update(id: OperationId, state: String, attempts: Int, lastError: String?, at: Instant) {
        database.write { db.extrasQueries.updateOperation(state, attempts.toLong(), lastError, at.toEpochMilli(), id.value) }
    }

    override suspend fun remove(id: OperationId) {
        database.write { db.extrasQueries.deleteOperation(id.value) }
    }

    override suspend fun list(state: String?): List<StoredOperation> = database.read {
        val q = db.extrasQueries
        (if (state == null) q.operations() else q.operationsInState(state)).executeAsList().map {
            StoredOperation(
                id = OperationId(it.id),
                accountId = AccountId(it.account_id),
                type = it.type,
                payload = it.payload,
                state = it.state,
                attempts = it.attempts.toInt(),
                lastError = it.last_error,
                createdAt = Instant.ofEpochMilli(it.created_at),
                updatedAt = Instant.ofEpochMilli(it.updated_at),
            )
        }
    }

    // ---------------------------------------------------------------- Inbox Pro

    override suspend fun marks(accountId: AccountId, mark: String): Map<String, String> = database.read {
        db.extrasQueries.marks(accountId.value, mark).executeAsList().associate { it.header_message_id to it.value_ }
    }

    override suspend fun replaceMarks(accountId: AccountId, mark: String, values: Map<String, String>) {
        database.write {
            db.extrasQueries.clearMarks(accountId.value, mark)
            for ((key, value) in values) db.extrasQueries.putMark(accountId.value, key, mark, value)
        }
    }

    override suspend fun inboxWithoutTrayWhy(limit: Int): List<MessageSummary> = database.read { c ->
        c.rows(
            "SELECT ${MessageRows.SUMMARY_COLS} FROM message m WHERE m.role = ? AND m.tray_why IS NULL " +
                "ORDER BY m.date DESC LIMIT ?",
            listOf(FolderRole.INBOX.name, limit),
        ) { MessageRows.summary(it) }
    }

    override suspend fun inboxSenders(since: Instant): Map<String, Int> = database.read { c ->
        c.rows(
            "SELECT lower(from_email), count(*) FROM message WHERE role = ? AND date >= ? GROUP BY lower(from_email)",
            listOf(FolderRole.INBOX.name, since.toEpochMilli()),
        ) { it.getString(1) to it.getInt(2) }.toMap()
    }

    override suspend fun writtenAddresses(): List<String> = database.read { c ->
        c.rows("SELECT email FROM contact WHERE sent_count > 0 ORDER BY email", emptyList()) { it.getString(1) }
    }

    // ---------------------------------------------------------------- helpers

    private inline fun <T> Connection.rows(sql: String, args: List<Any?>, mapper: (ResultSet) -> T): List<T> =
        prepareStatement(sql).use { ps ->
            bindAll(ps, args.toTypedArray())
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(mapper(rs)) } }
        }

    private fun rowIdOf(c: Connection, id: String): Long? =
        c.rows("SELECT row_id FROM message WHERE id = ?", listOf(id)) { it.getLong(1) }.firstOrNull()

    private fun folderRoles(c: Connection): Map<String, String> =
        c.rows("SELECT id, role FROM folder", emptyList()) { it.getString(1) to it.getString(2) }.toMap()

    /** The message's search entry; a null [body] keeps the body words already indexed. */
    private fun ftsPut(c: Connection, rowId: Long, s: MessageSummary, body: String?) {
        val text = body ?: c.rows("SELECT body FROM message_fts WHERE rowid = ?", listOf(rowId)) { it.getString(1) }
            .firstOrNull() ?: ""
        c.update("DELETE FROM message_fts WHERE rowid = ?", rowId)
        c.update(
            "INSERT INTO message_fts(rowid, subject, from_text, to_text, body) VALUES (?, ?, ?, ?, ?)",
            rowId, s.subject, Codec.addressText(listOf(s.from)), Codec.addressText(s.to + s.cc), text,
        )
    }

    /** Searchable text of a stored body, or null when the message has none yet. */
    private fun bodyText(id: String): String? {
        val b = db.bodyQueries.body(id).executeAsOneOrNull() ?: return null
        return (b.plain ?: b.plain_blob?.let(blobs::readText))
            ?: (b.html ?: b.html_blob?.let(blobs::readText))?.let(Codec::htmlToText)
    }

    private fun readBody(id: MessageId): MessageBody? {
        val q = db.bodyQueries
        val b = q.body(id.value).executeAsOneOrNull() ?: return null
        return MessageBody(
            messageId = id,
            html = b.html ?: b.html_blob?.let(blobs::readText),
            plain = b.plain ?: b.plain_blob?.let(blobs::readText),
            replyTo = Codec.addresses(b.reply_to),
            bcc = Codec.addresses(b.bcc),
            inReplyTo = b.in_reply_to,
            references = Codec.strings(b.refs),
            listUnsubscribe = b.list_unsubscribe,
            attachments = q.attachments(id.value).executeAsList().map { a ->
                Attachment(
                    id = AttachmentId(a.id),
                    messageId = id,
                    partId = a.part_id,
                    fileName = a.file_name,
                    mimeType = a.mime_type,
                    size = a.size,
                    contentId = a.content_id,
                    isInline = a.is_inline != 0L,
                    downloaded = a.downloaded != 0L,
                )
            },
        )
    }

    /** (inline text, blob hash): text over [BlobStore.INLINE_LIMIT] is kept as a blob. */
    private fun inlineOrBlob(text: String?): Pair<String?, String?> =
        if (text != null && text.length > BlobStore.INLINE_LIMIT) null to blobs.putText(text) else text to null

    /** Deletes, once the write commits, the blobs among [hashes] that nothing refers to any more. */
    private fun collect(hashes: Collection<String>) {
        for (h in hashes.distinct()) {
            if (db.bodyQueries.blobRefs(h).executeAsOne() == 0L) database.afterCommit { blobs.delete(h) }
        }
    }

    private fun touchContacts(s: MessageSummary, role: String) {
        val at = s.date.toEpochMilli()
        if (role == FolderRole.SENT.name) (s.to + s.cc).forEach { touch(it, received = 0, sent = 1, at) }
        else touch(s.from, received = 1, sent = 0, at)
    }

    private fun touch(a: Address, received: Long, sent: Long, at: Long) {
        if (a.email.isBlank()) return
        val name = a.name?.takeIf { it.isNotBlank() }
        db.extrasQueries.touchContact(a.email.lowercase(), name, Codec.fold(name ?: ""), received, sent, at)
    }

    /** Messages with their search entries, bodies, attachments and list headers. */
    private fun deleteMessages(c: Connection, ids: List<String>) {
        val q = db.bodyQueries
        val hashes = ArrayList<String>()
        for (id in ids) {
            c.update("DELETE FROM message_fts WHERE rowid = (SELECT row_id FROM message WHERE id = ?)", id)
            c.update("DELETE FROM message WHERE id = ?", id)
            c.update("DELETE FROM list_header WHERE message_id = ?", id)
            q.body(id).executeAsOneOrNull()?.let { hashes += listOfNotNull(it.html_blob, it.plain_blob) }
            hashes += q.attachments(id).executeAsList().mapNotNull { it.blob }
            q.deleteBody(id)
            q.deleteAttachments(id)
        }
        collect(hashes)
        database.markDirty(Table.MESSAGES, Table.BODIES)
    }

    private fun removeFolders(c: Connection, ids: List<String>) {
        for (id in ids) {
            deleteMessages(c, c.rows("SELECT id FROM message WHERE folder_id = ?", listOf(id)) { it.getString(1) })
            c.update("DELETE FROM folder_sync WHERE folder_id = ?", id)
            c.update("DELETE FROM folder WHERE id = ?", id)
        }
        database.markDirty(Table.FOLDERS)
    }
}
