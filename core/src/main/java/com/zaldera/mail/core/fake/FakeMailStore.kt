/*
 * Keeps a whole mail store in memory as one immutable State value inside a MutableStateFlow.
 * Flow-returning reads map that flow through helpers such as inMailbox, matches and
 * threadMessages, mostly followed by distinctUntilChanged. Writer methods replace the State
 * atomically with update. transaction runs a block against a fresh FakeMailStore seeded with the
 * current snapshot, then, under a mutex, merges back only the keys the block changed. The inbox
 * helpers at the end read the current snapshot once instead of returning flows.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.FolderSyncState
import com.zaldera.mail.core.api.InboxProStore
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.AccountId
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
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.core.model.ScreenMark
import com.zaldera.mail.core.model.SortOrder
import com.zaldera.mail.core.model.conversationOf

import java.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory [MailStore] + [MailStoreWriter] + [InboxProStore]. Backed by immutable [State] held in a
 * [MutableStateFlow]: every query derives a `Flow` from that one source, so all queries
 * re-emit on every mutation. Bodies are keyed by [MessageId] without an account scope.
 */
class FakeMailStore(
    data: FakeData? = null
) : MailStore, MailStoreWriter, InboxProStore {

    /**
     * Each map is keyed by its entity id except marks, which is keyed by an (account, mark) pair;
     * writers swap in a copied State rather than editing these maps.
     */
    data class State(
        val folders: Map<FolderId, Folder> = emptyMap(),
        val messages: Map<MessageId, MessageSummary> = emptyMap(),
        val bodies: Map<MessageId, MessageBody> = emptyMap(),
        val threading: Map<MessageId, ThreadingHeaders> = emptyMap(),
        val syncStates: Map<FolderId, FolderSyncState> = emptyMap(),
        /** Account marks: (account, mark) → (key → value). */
        val marks: Map<Pair<AccountId, String>, Map<String, String>> = emptyMap(),
    )

    /**
     * transaction relies on this being reachable from outside the instance, because it sets a
     * fresh store's value to the live snapshot.
     */
    val state = MutableStateFlow(
        data?.let {
            /**
             * Each MessageRecord's summary id keys all three per-message maps, and associate keeps
             * the last record if FakeData repeats an id; syncStates and marks start empty.
             */
            State(
                folders = it.folders.associateBy { f -> f.id },
                messages = it.messages.associate { r -> r.summary.id to r.summary },
                bodies = it.messages.associate { r -> r.summary.id to r.body },
                threading = it.messages.associate { r -> r.summary.id to r.threading },
            )
        } ?: State()
    )

    // Serializes transactions: each one works on a snapshot and publishes it when done.
    private val txLock = Mutex()

    // ---------------------------------------------------------------- folders

    internal fun State.withCounts(f: Folder): Folder {
        // Counts are recomputed from the messages on each emission rather than stored.
        val inFolder = messages.values.filter { it.folderId == f.id }
        // Example: a folder holding three messages, one of them seen, gets unreadCount 2 and
        // totalCount 3.
        return f.copy(unreadCount = inFolder.count { !it.flags.seen }, totalCount = inFolder.size)
    }

    /**
     * Lists folders of every account. Because counts are derived, any flag change upstream
     * recomputes this list, and distinctUntilChanged drops emissions whose list is equal.
     */
    override fun folders(): Flow<List<Folder>> =
        state.map { s -> s.folders.values.map { s.withCounts(it) } }.distinctUntilChanged()

    override fun folders(accountId: AccountId): Flow<List<Folder>> =
        state.map { s ->
            s.folders.values.filter { it.accountId == accountId }.map { s.withCounts(it) }
        }.distinctUntilChanged()

    /**
     * Emits null while the id is unknown, or after replaceFolders prunes the folder.
     */
    override fun folder(id: FolderId): Flow<Folder?> =
        state.map { s -> s.folders[id]?.let { s.withCounts(it) } }.distinctUntilChanged()

    // -------------------------------------------------------------- list queries

    internal fun inMailbox(s: State, m: MessageSummary, mailbox: MailboxSelector): Boolean {
        // A message whose folder is not in the store matches no mailbox, not even InFolder with
        // the same id.
        val folder = s.folders[m.folderId] ?: return false
        // Unified matches every folder with the given role, across all accounts.
        return when (mailbox) {
            is MailboxSelector.Unified -> folder.role == mailbox.role
            is MailboxSelector.InFolder -> m.folderId == mailbox.folderId
            MailboxSelector.Flagged ->
                m.flags.flagged && !folder.role.excludedFromThreads && folder.role != FolderRole.ALL
        }
    }

    /**
     * A message with a null tab or tray passes any tab or tray filter, but trayKind must match
     * exactly. held = true keeps only HELD, while held = false drops both HELD and OUT. The pile
     * filters test the whole conversation, not just this message, so a single INBOX member
     * carrying the keyword admits every matching member of its thread.
     */
    internal fun matches(s: State, m: MessageSummary, q: ConversationQuery): Boolean =
        inMailbox(s, m, q.mailbox) &&
            (q.tab == null || m.tab == null || m.tab == q.tab) &&
            (!q.unreadOnly || !m.flags.seen) &&
            (!q.flaggedOnly || m.flags.flagged) &&
            (!q.withAttachmentsOnly || m.hasAttachments) &&
            (q.tray == null || m.tray == null || m.tray == q.tray) &&
            (q.trayKind == null || m.trayKind == q.trayKind) &&
            (q.held == null || (if (q.held == true) m.screen == ScreenMark.HELD else m.screen != ScreenMark.HELD && m.screen != ScreenMark.OUT)) &&
            // pile = thread in that pile; hide-piles = thread in no pile at all.
            (q.pile == null || inPile(s, m.conversationId, setOf(q.pile!!))) &&
            (!q.hidePiles || !inPile(s, m.conversationId, Pile.entries.toSet()))

    // pile = ∩ (INBOX thread with a member that has the keyword or a local mark).
    private fun inPile(s: State, conv: ConversationId, piles: Set<Pile>): Boolean =
        s.messages.values.any { p ->
            p.conversationId == conv &&
                s.folders[p.folderId]?.role == FolderRole.INBOX &&
                piles.any { pile ->
                    p.flags.keywords.any { it.equals(pile.keyword, ignoreCase = true) } ||
                        (p.headerMessageId != null &&
                            s.marks[p.accountId to pile.name]?.containsKey(p.headerMessageId) == true)
                }
        }

    /**
     * Returns an empty map for an unknown (account, mark) pair.
     */
    override suspend fun marks(accountId: AccountId, mark: String): Map<String, String> =
        state.value.marks[accountId to mark].orEmpty()

    override suspend fun replaceMarks(
        accountId: AccountId, mark: String, values: Map<String, String>
    ) = state.update {
        // Replaces the whole inner map for the pair instead of merging keys, so an empty values
        // map clears that mark.
        it.copy(marks = it.marks + ((accountId to mark) to values))
    }.let { }

    override fun unreadCount(mailbox: MailboxSelector, tab: InboxTab?): Flow<Int> =
        state.map { s ->
            s.messages.values.count {
                // Uses the same lenient tab rule as matches: an untabbed message counts under
                // every tab.
                !it.flags.seen && inMailbox(s, it, mailbox) && (tab == null || it.tab == null || it.tab == tab)
            }
        }.distinctUntilChanged()

    /**
     * Returns one summary per Message-ID, oldest first. Example: an INBOX copy scores 0 and a SENT
     * copy scores 1, so minBy keeps the INBOX one, and ties keep the first copy in map order.
     * Messages lacking a Message-ID group by their own id, so they never merge with others.
     */
    private fun threadMessages(s: State, id: ConversationId): List<MessageSummary> {
        val all = s.messages.values.filter { it.conversationId == id }
        // Prefer copies in folders that take part in threads; fall back to all copies.
        val visible = all.filter { m ->
            s.folders[m.folderId]?.role?.let { !it.excludedFromThreads && it != FolderRole.ALL } ?: false
        }
        // Example: a thread whose only copies sit in folders excluded from threads still returns
        // those copies.
        val chosen = visible.ifEmpty { all }
        // One entry per Message-ID; among duplicate copies a non-Sent one wins.
        return chosen.groupBy { it.headerMessageId ?: it.id.value }
            .values
            .map { copies -> copies.minBy { if (s.folders[it.folderId]?.role == FolderRole.SENT) 1 else 0 } }
            .sortedBy { it.date }
    }

    // ---------------------------------------------------------------- observers

    override fun conversationCount(query: ConversationQuery): Flow<Int> =
        state.map { s ->
            s.messages.values.filter { matches(s, it, query) }.map { it.conversationId }.distinct().size
        }

    override fun conversations(query: ConversationQuery, limit: Int): Flow<List<Conversation>> =
        state.map { state ->
            val hits = state.messages.values.filter { matches(state, it, query) }
            // Threaded: matching messages are grouped per conversation, and each group is paired
            // with the deduplicated full thread.
            val rows: List<Conversation> = if (query.threaded) {
                hits.groupBy { it.conversationId }.map { (cid, inScope) ->
                    // Fall back to the matching messages when the full thread is unknown.
                    conversationOf(inScope, threadMessages(state, cid).ifEmpty { inScope })
                }
            } else {
                // Unthreaded: each matching message becomes its own row, so a thread with three
                // hits shows three rows.
                hits.map { m -> conversationOf(listOf(m)) }
            }
            // NEWEST_FIRST sorts by the latest message date, descending; any other SortOrder sorts
            // oldest first.
            val byDate = if (query.sort == SortOrder.NEWEST_FIRST) {
                compareByDescending<Conversation> { it.latest.date }
            } else {
                compareBy { it.latest.date }
            }
            // Pinned rows come before unpinned ones whatever their dates, and the chosen date
            // order applies within each group. take returns fewer rows when there are fewer
            // matches and throws IllegalArgumentException for a negative limit.
            rows.sortedWith(compareByDescending<Conversation> { it.pinned }.then(byDate)).take(limit)
        }.distinctUntilChanged()

    /**
     * Uses the same thread view as conversations, so the list and the detail agree on which copy
     * of each message appears.
     */
    override fun conversationMessages(id: ConversationId): Flow<List<MessageSummary>> =
        state.map { s -> threadMessages(s, id) }.distinctUntilChanged()

    override fun message(id: MessageId): Flow<MessageSummary?> = state.map { it.messages[id] }.distinctUntilChanged()

    override fun body(id: MessageId): Flow<MessageBody?> = state.map { it.bodies[id] }.distinctUntilChanged()

    // ----------------------------------------------------------- transactions

    override suspend fun <T> transaction(block: suspend (MailStoreWriter) -> T): T = txLock.withLock {
        // Work on a snapshot and publish it only when the block completes, so a thrown block
        // leaves the store unchanged.
        val tx = FakeMailStore()
        // base is the reference rebase uses to tell which keys the block changed. The Mutex is not
        // reentrant, so the block must write through the writer it receives and must not start
        // another transaction on this store.
        val base = state.value
        // A new FakeMailStore starts empty, so its state is replaced with the snapshot before the
        // block sees it.
        tx.state.value = base
        // If the block throws, withLock releases the lock and the exception propagates, so the
        // merge below never runs.
        val result = block(tx)
        // Publishing applies only the entries the block changed, so writes made outside tx while the
        // block ran are kept.
        val out = tx.state.value
        // update may rerun this lambda when a concurrent write wins the compare-and-set. The merge
        // reads only cur, base and out, so a rerun applies the same changes to the newer cur.
        state.update { cur ->
            State(
                folders = cur.folders.rebase(base.folders, out.folders),
                messages = cur.messages.rebase(base.messages, out.messages),
                bodies = cur.bodies.rebase(base.bodies, out.bodies),
                threading = cur.threading.rebase(base.threading, out.threading),
                syncStates = cur.syncStates.rebase(base.syncStates, out.syncStates),
                marks = cur.marks.rebase(base.marks, out.marks),
            )
        }
        result
    }

    /**
     * Example: base {a:1,b:2}, result {a:1,c:3}, receiver {a:5,b:2,d:4}. b was deleted and is
     * removed, and c is new and is added, giving {a:5,d:4,c:3}. a was untouched in the block, so
     * the receiver's 5 stays.
     */
    private fun <K, V> Map<K, V>.rebase(base: Map<K, V>, result: Map<K, V>): Map<K, V> =
        this - base.keys.filterNot { result.containsKey(it) }.toSet() +
            result.filter { (k, v) -> !base.containsKey(k) || base[k] != v }

    // ----------------------------------------------------------------- writes

    // Reconciles by serverId so a re-sync reuses existing folder ids AND prunes folders that
    // vanished on the server. Cascades to messages in any removed folder.
    override suspend fun replaceFolders(accountId: AccountId, folders: List<Folder>) {
        state.update { s ->
            val existing = s.folders.values.filter { it.accountId == accountId }.associateBy { it.serverId }
            // An incoming folder whose serverId matches an existing one takes that folder's id;
            // others keep the id they arrive with. For a repeated existing serverId, associateBy
            // keeps the last folder.
            val incoming = folders.map { f -> existing[f.serverId]?.let { f.copy(id = it.id) } ?: f }
            val keep = incoming.map { it.id }.toSet()
            // Example: existing X(id1) and Y(id2), incoming X and Z. X becomes id1, keep is {id1,
            // Z's id}, and removed is {id2}.
            val removed = existing.values.map { it.id }.filterNot { it in keep }.toSet()
            // Folders of other accounts are left as they are; this account's folders are replaced
            // wholesale by the incoming list.
            s.copy(
                folders = s.folders.filterValues { it.accountId != accountId } + incoming.associateBy { it.id },
                messages = s.messages.filterValues { it.folderId !in removed },
            )
        }
    }

    /**
     * Null until saveFolderSyncState has stored a state for this folder.
     */
    override suspend fun folderSyncState(folderId: FolderId): FolderSyncState? = state.value.syncStates[folderId]

    override suspend fun saveFolderSyncState(state: FolderSyncState) = this.state.update {
        // Holds one state per folder, so a later save replaces the earlier one.
        it.copy(syncStates = it.syncStates + (state.folderId to state))
    }.let { }

    /**
     * Existing ids are overwritten and new ids added. bodies is not touched, so a body stored with
     * putBody stays under its id.
     */
    override suspend fun upsertMessages(records: List<MessageRecord>) = state.update { s ->
        s.copy(
            messages = s.messages + records.associate { r -> r.summary.id to r.summary },
            threading = s.threading + records.associate { r -> r.summary.id to r.threading },
        )
    }.let { }

    /**
     * Ids with no stored message are skipped. The transformed summary is stored under the original
     * id, even if transform changes the id.
     */
    override suspend fun updateMessages(ids: Collection<MessageId>, transform: (MessageSummary) -> MessageSummary) =
        state.update { s ->
            s.copy(messages = s.messages + ids.mapNotNull { s.messages[it] }.associate { it.id to transform(it) })
        }.let { }

    override suspend fun removeMessages(ids: Collection<MessageId>) = state.update { s ->
        val idset = ids.toSet()
        // Drops the summary, body and threading entry for each id together; unknown ids are
        // ignored.
        s.copy(
            messages = s.messages - idset,
            bodies = s.bodies - idset,
            threading = s.threading - idset,
        )
    }.let { }

    /**
     * Messages without a uid are left out. If two messages in the folder share a uid, the later
     * one in map order wins.
     */
    override suspend fun messageIdsByUid(folderId: FolderId): Map<Long, MessageId> =
        state.value.messages.values.filter { it.folderId == folderId && it.uid != null }.associate { it.uid!! to it.id }

    /**
     * Keyed by the body's own messageId, and no matching message has to exist.
     */
    override suspend fun putBody(body: MessageBody) =
        state.update { it.copy(bodies = it.bodies + (body.messageId to body)) }.let { }

    /**
     * Unknown ids are ignored, and only conversationId changes on the copied summary.
     */
    override suspend fun reassignConversations(assignments: Map<MessageId, ConversationId>) = state.update { s ->
        s.copy(messages = s.messages + assignments.mapNotNull { (id, c) -> s.messages[id]?.let { id to it.copy(conversationId = c) } })
    }.let { }

    /**
     * The account is taken from the summary, so threading entries whose message is gone are not
     * returned.
     */
    override suspend fun threadingHeaders(accountId: AccountId): List<Pair<MessageId, ThreadingHeaders>> =
        state.value.run { threading.filterKeys { messages[it]?.accountId == accountId }.toList() }

    override suspend fun conversationAssignments(accountId: AccountId): Map<MessageId, ConversationId> =
        state.value.messages.values.filter { it.accountId == accountId }.associate { it.id to it.conversationId }

    override suspend fun inboxWithoutTrayWhy(limit: Int): List<MessageSummary> =
        state.value.run {
            // No sort is applied: limit cuts the list in map iteration order, and a limit above
            // the match count returns every match.
            messages.values
                .filter { folders[it.folderId]?.role == FolderRole.INBOX && it.trayWhy == null }
                .take(limit)
        }

    override suspend fun inboxSenders(since: Instant): Map<String, Int> =
        state.value.run {
            // since is inclusive, and addresses are lowercased before counting. Example: A@x and
            // a@x on two messages give one key with count 2.
            messages.values
                .filter { folders[it.folderId]?.role == FolderRole.INBOX && it.date >= since }
                .groupingBy { it.from.email.lowercase() }
                .eachCount()
        }

    override suspend fun writtenAddresses(): List<String> =
        state.value.run {
            // Gathers the to and cc recipients of every message in a SENT folder, lowercased and
            // deduplicated in first-seen order.
            messages.values
                .filter { folders[it.folderId]?.role == FolderRole.SENT }
                .flatMap { it.to + it.cc }
                .map { it.email.lowercase() }
                .distinct()
        }

}
