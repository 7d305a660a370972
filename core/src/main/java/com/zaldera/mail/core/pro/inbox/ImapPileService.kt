/*
 * Tracks which inbox conversations sit in the REPLY_LATER and SET_ASIDE piles, and chooses per
 * account whether to store a pile as IMAP keywords or as marks in a server-side JSON index
 * mirrored into proStore. start feeds the two pile queries from the store to ImapPileCollector and
 * runs a periodic pollImapPiles job. put, remove and reconcile share one mutex, so one call
 * finishes queuing its changes before the next begins. Keyword changes go through the
 * OperationQueue, while index changes are written to the server at once and then copied into the
 * local marks.
 */
package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.InboxProStore
import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.PileItem
import com.zaldera.mail.core.api.PileService
import com.zaldera.mail.core.api.Settings
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.core.sync.ImapGateway
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keeps conversations in piles over IMAP. Where the server accepts arbitrary keywords (`\*` in
 * PERMANENTFLAGS) a pile is a keyword on the messages, together with a `$1BPileAt_yyyyMMddHHmm`
 * keyword that records when the conversation was put there. Otherwise the pile marks live in a
 * JSON index kept in a [StateFolder]. [forceIndex] pins an account to the index; [refreshIndexes]
 * reloads the indexes from the server.
 */
class ImapPileService(
    private val accounts: AccountRepository,
    private val store: MailStore,
    private val proStore: InboxProStore,
    private val operations: OperationQueue?,
    private val gateway: ImapGateway?,
    private val settings: Settings,
    private val clock: Clock = Clock.systemUTC(),
    private val active: () -> Boolean = { true },
) : PileService {

    // Current pile rows; reconcile walks only the REPLY_LATER entries found here, so a
    // conversation missing from this list is never auto-exited.
    internal val itemsFlow = MutableStateFlow<List<PileItem>>(emptyList())
    // Exits are sent with tryEmit; once 8 are buffered for a slow subscriber, further exits are
    // dropped rather than suspending reconcile.
    private val exitsFlow = MutableSharedFlow<PileItem>(extraBufferCapacity = 8)
    override val items: StateFlow<List<PileItem>> = itemsFlow.asStateFlow()
    override val exits: SharedFlow<PileItem> = exitsFlow.asSharedFlow()
    // Per-account result of the PERMANENTFLAGS probe; an absent key means not yet probed, false
    // comes from the probe or from forceIndex, and refreshIndexes only reloads accounts mapped to
    // false.
    private val keywords = ConcurrentHashMap<AccountId, Boolean>()
    // Mutex is not reentrant, which is why reconcile calls removeNow rather than remove while it
    // already holds the lock.
    private val lock = Mutex()
    // While this list is non-empty, start does nothing; stop clears it so start can run again.
    private val jobs = mutableListOf<Job>()

    // Each pile query is capped at 2000 conversations before the rows are combined.
    fun start(scope: CoroutineScope, period: Duration = Duration.ofSeconds(30)) {
        if (jobs.isNotEmpty()) return
        val inbox = MailboxSelector.Unified(FolderRole.INBOX)
        jobs += scope.launch {
            combine(
                store.conversations(ConversationQuery(inbox, pile = Pile.REPLY_LATER), 2000),
                store.conversations(ConversationQuery(inbox, pile = Pile.SET_ASIDE), 2000),
            ) { replyLater, setAside -> combineRows(replyLater, setAside) }
                .collect(ImapPileCollector(this@ImapPileService, this))
        }
        // Reconciles every period; failures are swallowed so the periodic loop keeps running.
        jobs += scope.launch { pollImapPiles(this@ImapPileService, period) }
    }

    fun stop() { jobs.forEach { it.cancel() }; jobs.clear() }

    // Lowercased addresses of every account and identity; later comparisons lowercase the sender
    // too, so matching ignores case.
    private fun own(): Set<String> = accounts.accounts.value
        .flatMap { it.identities.map { id -> id.email } + it.email }
        .map { it.lowercase() }.toSet()

    // Keeps only the conversation's messages that sit in an INBOX-role folder of any account, so a
    // conversation with no inbox copies makes put, remove and item do nothing.
    private suspend fun inboxMessages(conv: ConversationId): List<MessageSummary> {
        val inboxes = store.folders().first().filter { it.role == FolderRole.INBOX }.map { it.id }.toSet()
        return store.conversationMessages(conv).first().filter { it.folderId in inboxes }
    }

    // Returns null when nothing is in an inbox; otherwise builds the row from all messages of the
    // conversation, not only the inbox ones.
    internal suspend fun item(conv: ConversationId, pile: Pile): PileItem? {
        val messages = store.conversationMessages(conv).first()
        val inbox = inboxMessages(conv)
        if (inbox.isEmpty()) return null
        // The account comes from the first inbox message, so the index marks of only that account
        // are consulted.
        val acc = inbox.first().accountId
        val marks = proStore.marks(acc, pile.name)
        // The earliest pile-time keyword wins; only when none parses does it fall back to the
        // earliest index stamp for the inbox messages' Message-IDs, and both give minute precision
        // in UTC.
        val since = inbox.flatMap { it.flags.keywords }.mapNotNull { parseAt(it) }.minOrNull()
            ?: inbox.mapNotNull { it.headerMessageId }.mapNotNull { marks[it]?.let { v -> parseStamp(v) } }.minOrNull()
        val me = own()
        val latest = messages.maxByOrNull { it.date } ?: inbox.last()
        // A message from someone else after the conversation was piled.
        val newReply = since != null && messages.any { it.date > since && it.from.email.lowercase() !in me }
        // The last message not sent by the user gives the counterpart; if the user wrote every
        // message, the latest sender is used.
        val withWhom = messages.lastOrNull { it.from.email.lowercase() !in me }?.from ?: latest.from
        return PileItem(conv, acc, pile, since, latest.subject, withWhom, newReply, latest)
    }

    override suspend fun put(conversationId: ConversationId, pile: Pile): Unit = lock.withLock {
        val inbox = inboxMessages(conversationId)
        if (inbox.isEmpty()) return
        val acc = inbox.first().accountId
        val ids = inbox.map { it.id }
        val now = clock.instant()
        // With no operation queue, nothing is written at all, not even the index.
        val ops = operations ?: return
        if (supportsKeywords(acc)) {
            (Pile.entries - pile).forEach { other ->
                val having = inbox.filter { m -> m.flags.keywords.any { it.equals(other.keyword, true) } }.map { it.id }
                if (having.isNotEmpty()) ops.enqueue(MailOperation.SetKeyword(having, other.keyword, false))
            }
            ops.enqueue(MailOperation.SetKeyword(ids, pile.keyword, true))
            // An existing pile-time keyword is kept, so moving a conversation between piles keeps
            // its original since time.
            if (inbox.none { m -> m.flags.keywords.any { it.startsWith(Pile.AT_PREFIX, true) } }) {
                ops.enqueue(MailOperation.SetKeyword(ids, atKeyword(now), true))
            }
        } else {
            // Each Message-ID maps to "PILE|yyyyMMddHHmm", which replaces any earlier entry and so
            // restarts the stamp; messages without a Message-ID are left out of the index.
            writeIndex(acc, inbox.mapNotNull { it.headerMessageId }.associateWith { "${pile.name}|${STAMP.format(now)}" }, emptySet())
        }
        // The pileFlag setting also stars REPLY_LATER messages; removeNow undoes this only when
        // the conversation was in REPLY_LATER.
        if (pile == Pile.REPLY_LATER && settings.values.value.inboxPro.pileFlag) {
            ops.enqueue(MailOperation.SetFlagged(ids, true))
        }
    }

    override suspend fun remove(conversationId: ConversationId): Unit = lock.withLock { removeNow(conversationId) }

    // Caller must already hold lock.
    private suspend fun removeNow(conversationId: ConversationId) {
        val inbox = inboxMessages(conversationId)
        if (inbox.isEmpty()) return
        val acc = inbox.first().accountId
        val ops = operations ?: return
        // Whether the conversation was in REPLY_LATER, by keyword or by index mark.
        val wasReplyLater = inbox.any { m -> m.flags.keywords.any { it.equals(Pile.REPLY_LATER.keyword, true) } } ||
            proStore.marks(acc, Pile.REPLY_LATER.name).keys.any { hdr -> inbox.any { it.headerMessageId == hdr } }
        inbox.flatMap { it.flags.keywords }.filter { kw ->
            Pile.entries.any { it.keyword.equals(kw, true) } || kw.startsWith(Pile.AT_PREFIX, true)
        }.distinct().forEach { kw ->
            val having = inbox.filter { m -> m.flags.keywords.contains(kw) }.map { m -> m.id }
            if (having.isNotEmpty()) ops.enqueue(MailOperation.SetKeyword(having, kw, false))
        }
        val mids = inbox.mapNotNull { it.headerMessageId }.toSet()
        // The index is rewritten only when some pile holds one of these Message-IDs, which avoids
        // a server round trip for keyword-only conversations.
        if (Pile.entries.any { p -> proStore.marks(acc, p.name).keys.any { it in mids } }) {
            writeIndex(acc, emptyMap(), mids)
        }
        if (wasReplyLater && settings.values.value.inboxPro.pileFlag) {
            ops.enqueue(MailOperation.SetFlagged(inbox.map { it.id }, false))
        }
    }

    // Returns 0 without looking at anything when exit-on-reply is off or active() is false.
    override suspend fun reconcile(): Int = lock.withLock {
        if (!settings.values.value.inboxPro.pileExitOnReply || !active()) return@withLock 0
        val me = own(); var exited = 0
        for (item in itemsFlow.value.filter { it.pile == Pile.REPLY_LATER }) {
            val since = item.since ?: continue
            // If since is 10:00, a non-draft message from the user dated 10:05 exits the item,
            // while one dated exactly 10:00 does not, because the test is strictly later.
            val replied = store.conversationMessages(item.conversationId).first()
                .any { it.date > since && it.from.email.lowercase() in me && !it.flags.draft }
            // Each exit is removed, announced on exits and counted, and the count is the return
            // value.
            if (replied) { removeNow(item.conversationId); exitsFlow.tryEmit(item); exited++ }
        }
        exited
    }

    private suspend fun supportsKeywords(acc: AccountId): Boolean {
        keywords[acc]?.let { return it }
        // Without a gateway, or without an INBOX folder, keywords are assumed and the answer is
        // not cached, so a later call probes again.
        val gateway = gateway ?: return true
        val inbox = store.folders(acc).first().firstOrNull { it.role == FolderRole.INBOX } ?: return true
        return runCatching {
            // Selecting the inbox yields its PERMANENTFLAGS, and "\*" there means the server keeps
            // arbitrary keywords.
            gateway.onControl(acc) { session -> session.select(inbox.serverId).permanentFlags.contains("\\*") }
        }.fold(
            onSuccess = { ok -> keywords[acc] = ok; ok },
            // An unknown capability counts as keyword support and is not cached.
            onFailure = { if (it is CancellationException) throw it; true },
        )
    }

    /** Makes [acc] use the state-folder index instead of keywords. */
    fun forceIndex(acc: AccountId) { keywords[acc] = false }

    // Merges the changes into the account's state-folder index and applies the result to the local marks.
    private suspend fun writeIndex(acc: AccountId, add: Map<String, String>, remove: Set<String>) {
        // Local marks rebuilt into "PILE|stamp" form; they are used only when there is no gateway,
        // and on a Message-ID held in two piles the later pile in Pile.entries wins.
        val current = Pile.entries.flatMap { p -> proStore.marks(acc, p.name).map { (k, v) -> k to "${p.name}|$v" } }.toMap().toMutableMap()
        // With a gateway the server index is the source: blocks are merged so that a later block
        // wins, add is applied before remove, and the result replaces the blocks it was read from.
        val merged = gateway?.onControl(acc) { s ->
            val folder = StateFolder.path(s, true)!!
            val blocks = StateFolder.read(s, folder, STATE)
            val map = blocks.flatMap { decode(it.body).entries }.associate { it.key to it.value }.toMutableMap()
            map.putAll(add); remove.forEach { key -> map.remove(key) }
            StateFolder.write(s, folder, STATE, encode(map), blocks.map { it.uid }, clock)
            map
        } ?: current.apply { putAll(add); remove.forEach { key -> this.remove(key) } }
        applyMarks(acc, merged)
    }

    // Each pile's marks are replaced as a whole, so a pile with no entries is emptied, and values
    // whose prefix names no pile are dropped.
    private suspend fun applyMarks(acc: AccountId, all: Map<String, String>) {
        Pile.entries.forEach { p ->
            proStore.replaceMarks(acc, p.name,
                all.filterValues { it.substringBefore('|') == p.name }.mapValues { it.value.substringAfter('|') })
        }
    }

    // Reloads only accounts known to use the index; errors from onControl propagate, and a missing
    // state folder clears that account's marks.
    suspend fun refreshIndexes() {
        val gateway = gateway ?: return
        for (acc in accounts.accounts.value) {
            if (keywords[acc.id] == false) {
                val merged = gateway.onControl(acc.id) { s ->
                    val folder = StateFolder.path(s, false) ?: return@onControl emptyMap()
                    StateFolder.read(s, folder, STATE).flatMap { decode(it.body).entries }.associate { it.key to it.value }
                }
                applyMarks(acc.id, merged)
            }
        }
    }

    companion object {
        const val STATE = "piles-v1"
        /**
         * The UTC zone lets this formatter format an Instant, so atKeyword and parseStamp agree on
         * the same UTC minute.
         */
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC)
        fun atKeyword(at: Instant): String = Pile.AT_PREFIX + STAMP.format(at)
        fun parseAt(keyword: String): Instant? =
            if (!keyword.startsWith(Pile.AT_PREFIX, ignoreCase = true)) null
            else parseStamp(keyword.substring(Pile.AT_PREFIX.length))
        fun parseStamp(s: String): Instant? = runCatching {
            // The stamp is read with a fresh zone-less formatter and treated as UTC; text that
            // does not parse yields null, which item skips.
            LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyyMMddHHmm")).toInstant(ZoneOffset.UTC)
        }.getOrNull()
        /**
         * Produces a flat JSON object whose values are all strings, the format that decode reads
         * back.
         */
        fun encode(m: Map<String, String>): String =
            JsonObject(m.mapValues { JsonPrimitive(it.value) }).toString()
        /**
         * A block that is not a JSON object, or that has any non-primitive value, decodes to an
         * empty map and adds nothing to the merge.
         */
        fun decode(text: String): Map<String, String> = runCatching {
            Json.parseToJsonElement(text.trim()).jsonObject.mapValues { it.value.jsonPrimitive.content }
        }.getOrDefault(emptyMap())
    }
}
