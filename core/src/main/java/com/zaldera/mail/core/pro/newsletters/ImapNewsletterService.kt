package com.zaldera.mail.core.pro.newsletters

import com.fsck.k9.mail.internet.MimeMessage
import com.fsck.k9.mail.internet.MimeUtility
import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.api.BulkUnsubscribeResult
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.InboxClassifier
import com.zaldera.mail.core.api.ListHeaderRow
import com.zaldera.mail.core.api.ListHeaderStore
import com.zaldera.mail.core.api.ListMessage
import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.NEWSLETTER_ROLES
import com.zaldera.mail.core.api.NewsletterService
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.SenderRule
import com.zaldera.mail.core.api.Settings
import com.zaldera.mail.core.api.Subscription
import com.zaldera.mail.core.api.SubscriptionStatus
import com.zaldera.mail.core.api.UnsubscribeMethod
import com.zaldera.mail.core.api.UnsubscribeOutcome
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.OperationId
import com.zaldera.mail.core.pro.JsonFile
import com.zaldera.mail.core.pro.TemplateFields
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.core.sync.MessageMapping

import java.io.File
import java.time.Clock
import java.time.Duration
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Newsletter subscriptions over IMAP.
 *
 * Subscriptions are computed on demand from the shared [ListHeaderStore] plus a small persisted
 * per-sender state. Two passes do the IMAP work:
 *
 * 1. [scan]: for every newsletter folder, fetches the list headers of messages not yet scanned and
 *    stores one row per message.
 * 2. [applyJunk]: for senders due for junk, blocks the sender and moves their Inbox mail that
 *    arrived after the grace period to Spam.
 *
 * User actions ([unsubscribe], [setKept], [alwaysToOther], [deleteMail]/[undo]) go through the
 * [OperationQueue], the [InboxClassifier] and [Settings].
 */
class ImapNewsletterService(
    data: MailStore,
    headers: ListHeaderStore,
    imap: ImapGateway,
    ops: MailSender,
    queue: OperationQueue,
    hasUnsubLink: InboxClassifier,
    private val settings: Settings,
    manual: File,
    private val clock: Clock = Clock.systemUTC(),
    private val oneClick: OneClickUnsubscriber = OneClickUnsubscriber(),
    private val batch: Int = 200,
) : NewsletterService {

    private val store = data
    private val listStore = headers
    private val gateway = imap
    private val sender = ops
    private val operations = queue
    private val classifier = hasUnsubLink

    /** Per-sender state persisted across restarts. */
    private val file = JsonFile(manual, MapSerializer(String.serializer(), SubscriptionState.serializer())) {
        emptyMap<String, SubscriptionState>()
    }
    private val lock = Mutex()
    /** Serializes whole [scan] runs. */
    private val scanLock = Mutex()
    /**
     * Loaded once at construction. After that, all reads use this in-memory map.
     */
    private var states: Map<String, SubscriptionState> = file.load()

    private val subsFlow = MutableStateFlow<List<Subscription>>(emptyList())
    override val subscriptions: StateFlow<List<Subscription>> = subsFlow.asStateFlow()

    /** True while [scan] is fetching list headers. */
    private val scanningFlow = MutableStateFlow(false)
    override val scanning: StateFlow<Boolean> = scanningFlow.asStateFlow()

    /** The background loop started by [start]; null when stopped. */
    private var loop: Job? = null

    /**
     * Starts the background loop in [scope]: waits [firstDelay], then refreshes every [period].
     * Does nothing while a loop is already running.
     */
    fun start(scope: CoroutineScope, firstDelay: Duration = Duration.ofSeconds(20), period: Duration = Duration.ofMinutes(3)) {
        // A cancelled or finished loop lets start() launch a new one.
        if (loop?.isActive == true) return
        loop = scope.launch {
            delay(firstDelay.toMillis())
            while (isActive) {
                refresh()
                delay(period.toMillis())
            }
        }
    }

    /** Stops the background loop. */
    fun stop() {
        loop?.cancel()
        // Clearing the reference lets a later start() begin a fresh loop.
        loop = null
    }

    /** [scan] is best-effort: a failure is logged so the recompute and the auto-junk pass still run. */
    override suspend fun refresh() {
        try {
            scan()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            System.err.println("1B Mail: boletines: revisión incompleta: ${e.javaClass.simpleName}")
        }
        // recompute runs before applyJunk because applyJunk reads the subscriptions it publishes.
        runCatching { recompute() }.onFailure { if (it is CancellationException) throw it }
        runCatching { applyJunk() }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * Recomputes [subscriptions] from the stored list headers and the persisted state, publishes it
     * and returns it.
     */
    suspend fun recompute(): List<Subscription> {
        val all = listStore.listMessages()
        // Only the state map is read under the lock. The grouping runs outside it.
        val snapshot = lock.withLock { states }
        val fresh = SubscriptionGrouping.group(all, snapshot, clock.instant())
        subsFlow.value = fresh
        return fresh
    }

    // ---- precompute ----

    /**
     * For each newsletter folder, takes batches of messages that have no list-header row yet,
     * fetches their list headers and stores the rows. Messages with a row aren't returned again, so
     * an interrupted run resumes where it stopped.
     */
    private suspend fun scan() {
        scanLock.withLock {
            val folders = store.folders().first().filter { it.role in NEWSLETTER_ROLES }
            var running = false
            try {
                for (folder in folders) {
                    var guard = 0
                    // The guard caps one folder at 10,000 batches, for example 10,000 × 200 =
                    // 2,000,000 messages with the default batch size.
                    while (guard++ < 10_000) {
                        val pending = listStore.unscanned(folder.id, batch)
                        if (pending.isEmpty()) break
                        // The scanning flag turns on only once there is work, so a pass with
                        // nothing pending never shows as scanning.
                        if (!running) { running = true; scanningFlow.value = true }
                        val rows = fetchListHeaders(folder, pending)
                        // No rows means the folder's UIDVALIDITY changed, so the same batch would
                        // come back again. The folder is left until the next refresh.
                        if (rows.isEmpty()) break
                        listStore.putListHeaders(rows)
                        // A short batch means the folder has no more unscanned messages, which
                        // saves one empty query.
                        if (pending.size < batch) break
                    }
                }
                listStore.pruneListHeaders()
            } finally {
                // Reset in finally so a failed or cancelled scan doesn't leave the flag stuck on.
                scanningFlow.value = false
            }
        }
    }

    /**
     * Fetches the four list headers for one batch of the same folder's messages, on one session, and
     * returns classified rows. A `UIDVALIDITY` change aborts and returns nothing.
     */
    private suspend fun fetchListHeaders(folder: Folder, pending: List<Pair<MessageId, Long>>): List<ListHeaderRow> {
        // The expected UIDVALIDITY comes from the first pending id that carries one. If no id
        // parses, the check below is skipped and the batch is fetched as is.
        val expectedValidity = pending.firstNotNullOfOrNull { uidValidityOf(it.first) }
        val byUid = gateway.onWork(folder.accountId) { s ->
            val info = s.select(folder.serverId, true)
            // On a UIDVALIDITY change the UIDs no longer name the same messages. The whole batch
            // yields no rows rather than rows attached to the wrong messages.
            if (expectedValidity != null && info.uidValidity != expectedValidity) return@onWork null
            ImapSession.uidSets(pending.map { it.second })
                .flatMap { set -> s.fetchHeaders(set, LIST_FIELDS, false, false) }
                .associateBy { it.uid }
        } ?: return emptyList()

        // Every pending message gets a row, even when its headers were not returned (mime is null,
        // so isList is false). A row marks the message as scanned, so it is not handed back by
        // unscanned() again.
        return pending.map { (messageId, uid) ->
            /** A header's first value, unfolded and trimmed, or null if absent or empty. */
            fun headerValue(mime: MimeMessage?, name: String): String? =
                mime?.getHeader(name)?.firstOrNull()?.let { MimeUtility.unfold(it).trim() }?.takeIf { it.isNotEmpty() }

            val mime = byUid[uid]?.headerBytes?.let { MessageMapping.parseHeaders(it) }
            val listId = ListHeaders.parseListId(headerValue(mime, "List-Id"))?.first
            val listUnsub = headerValue(mime, "List-Unsubscribe")
            val isList = mime != null && ListHeaders.isList(listId, listUnsub, headerValue(mime, "Precedence"))
            ListHeaderRow(
                messageId,
                isList,
                listId?.takeIf { isList },
                listUnsub?.takeIf { isList },
                isList && ListHeaders.isOneClickPost(headerValue(mime, "List-Unsubscribe-Post")),
            )
        }
    }

    // ---- user actions ----

    /**
     * Unsubscribes from the selected [keys] (at most four at a time), records each outcome and
     * optionally moves the senders' mail to Trash. Returns the per-sender outcomes plus the delete
     * operations for undo.
     */
    override suspend fun unsubscribe(
        keys: List<String>,
        moveMail: Boolean,
        junkIfStillSending: Boolean,
    ): BulkUnsubscribeResult {
        val msgs = listStore.listMessages()
        // Keys that don't match a current subscription are dropped, so they are neither attempted
        // nor recorded.
        val subs = recompute().filter { it.key in keys }
        val bySender = msgs.groupBy { SubscriptionGrouping.key(it.accountId, it.listId, it.fromEmail) }
        // At most four senders are unsubscribed at once. awaitAll keeps the outcomes in the order
        // of subs.
        val gate = Semaphore(4)

        val outcomes = coroutineScope {
            subs.map { s ->
                async { gate.withPermit { unsubscribeOne(s, bySender[s.key].orEmpty()) } }
            }.awaitAll()
        }

        // Record the result for every attempted sender.
        val now = clock.millis()
        lock.withLock {
            val updated = states.toMutableMap()
            outcomes.forEach { o ->
                val prior = updated[o.key] ?: SubscriptionState()
                // A completed unsubscribe clears kept and junked and stores whether to junk later
                // mail. A website step records the fallback URL but keeps junked. FAILED and
                // NO_LINK leave the prior state untouched.
                updated[o.key] = when {
                    o.done -> prior.copy(
                        status = SubscriptionStatus.UNSUBSCRIBED, statusAt = now, kept = false,
                        remember = junkIfStillSending, junked = false,
                    )
                    o.result == UnsubscribeOutcome.Result.NEEDS_WEBSITE ->
                        prior.copy(status = SubscriptionStatus.FINISH_ON_WEBSITE, statusAt = now, kept = false,
                            remember = junkIfStillSending, fallbackUrl = o.website)
                    else -> prior
                }
            }
            save(updated)
        }

        // Optional: send the sender's existing mail to Trash (reversible).
        var deletedCount = 0
        val undoIds = mutableListOf<OperationId>()
        if (moveMail) {
            // Mail is moved for every selected sender, whatever its unsubscribe outcome was.
            val sel = subs.flatMap { bySender[it.key].orEmpty() }
            val (n, ids) = deleteMessages(sel); deletedCount = n; undoIds += ids
        }

        recompute()
        return BulkUnsubscribeResult(outcomes, deletedCount, undoIds)
    }

    /** Sends the opt-out message a `mailto:` link asks for from [accountId]. Returns `null` on
     *  success, else a short failure detail. Cancellation is rethrown; other failures are reported. */
    private suspend fun sendMailto(accountId: AccountId, mailtoUri: String): String? {
        // An unparseable mailto link is reported with the detail "mailto" and nothing is sent.
        val link = MailtoLink.parse(mailtoUri) ?: return "mailto"
        return try {
            val base = sender.prepare(ComposeMode.NEW, null, accountId) ?: return "draft"
            // Plain-text body → one HTML paragraph per line.
            val body = (link.body?.takeIf { it.isNotBlank() } ?: "unsubscribe")
                .lines().joinToString("") { line -> "<p>${TemplateFields.escapeHtml(line).ifEmpty { "<br>" }}</p>" }
            val draft = base.copy(
                to = link.to.map { Address(it) },
                subject = link.subject?.takeIf { it.isNotBlank() } ?: "unsubscribe",
                bodyHtml = body,
            )
            sender.send(draft)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.javaClass.simpleName
        }
    }

    /**
     * Whether [m] carries a DKIM result aligned with its `From`, judged with the authserv trusted
     * from recent Inbox mail. Returns `false` when the message or its headers can't be found or
     * parsed; network failures throw.
     */
    internal suspend fun dkimVerified(m: ListMessage): Boolean {
        val uid = m.uid ?: return false
        val folders = store.folders(m.accountId).first()
        val folder = folders.firstOrNull { it.id == m.folderId } ?: return false
        val inbox = folders.firstOrNull { it.role == FolderRole.INBOX }
        // With no Inbox or no recent UIDs, the authserv is judged from an empty sample list.
        val inboxUids = inbox?.let { listStore.recentUids(it.id, 24) }.orEmpty()
        return gateway.onWork(m.accountId) { s ->
            s.select(folder.serverId, true)
            // The message's own headers are read first, while its folder is selected. Selecting
            // the Inbox below replaces that selection.
            val fetched = s.fetchHeaders(uid.toString(), AUTH_FIELDS, false, false).firstOrNull()
            val mime = fetched?.headerBytes?.let { MessageMapping.parseHeaders(it) }
                ?: return@onWork false  // header can't be parsed: cannot prove alignment → don't send
            val fromEmail = mime.from?.firstOrNull()?.address ?: return@onWork false
            val topmost = AuthResults.parse(mime.getHeader("Authentication-Results").firstOrNull())
            // (sender domain, verdict) of recent Inbox mail.
            val headerSamples = buildList {
                if (inbox != null && inboxUids.isNotEmpty()) {
                    s.select(inbox.serverId, true)
                    for (ib in ImapSession.uidSets(inboxUids).flatMap { set -> s.fetchHeaders(set, AUTH_FIELDS, false, false) }) {
                        val pm = ib.headerBytes?.let { MessageMapping.parseHeaders(it) } ?: continue
                        // Samples without a usable From domain are skipped, not counted.
                        val domain = pm.from?.firstOrNull()?.address?.substringAfter('@', "")?.takeIf { it.isNotEmpty() }
                            ?: continue
                        add(domain to AuthResults.parse(pm.getHeader("Authentication-Results").firstOrNull()))
                    }
                }
            }
            AuthResults.dkimAligned(topmost, AuthResults.trustedAuthserv(headerSamples), fromEmail)
        }
    }

    private suspend fun unsubscribeOne(s: Subscription, msgs: List<ListMessage>): UnsubscribeOutcome {
        // The newest message that carries a List-Unsubscribe header decides the method.
        val latestWith = msgs.filter { !it.listUnsubscribe.isNullOrBlank() }.maxByOrNull { it.date }
        val unsub = ListUnsubscribe.parse(latestWith?.listUnsubscribe)

        fun out(r: UnsubscribeOutcome.Result, detail: String? = null) =
            UnsubscribeOutcome(s.key, s.display, r, unsub.website, detail)

        // After a skipped or failed One Click POST: the website if there is one, else failed.
        val fallback: suspend (String) -> UnsubscribeOutcome = { diagnostic ->
            if (unsub.website != null) out(UnsubscribeOutcome.Result.NEEDS_WEBSITE, diagnostic)
            else out(UnsubscribeOutcome.Result.FAILED, diagnostic)
        }

        val latest = latestWith ?: return out(UnsubscribeOutcome.Result.NO_LINK)

        return when (ListHeaders.method(unsub, latest.oneClick)) {
            UnsubscribeMethod.ONE_CLICK -> {
                // Any failure of the check other than cancellation counts as unverified. In that
                // case no POST is sent and the website, or failure, is used with the detail
                // "dkim".
                val dkim = try { dkimVerified(latest) } catch (c: CancellationException) { throw c } catch (e: Throwable) { false }
                if (!dkim) return fallback("dkim")
                // The HTTP request runs on the IO dispatcher and uses only the first https link.
                when (val r = withContext(Dispatchers.IO) { oneClick.unsubscribe(unsub.https.first()) }) {
                    is OneClickUnsubscriber.Result.Done ->
                        out(UnsubscribeOutcome.Result.DONE_ONE_CLICK)
                    is OneClickUnsubscriber.Result.Failed ->
                        fallback("one-click: ${r.reason}${r.status?.let { " $it" } ?: ""}")
                }
            }
            // A mailto link is answered by sending the requested message from the account.
            UnsubscribeMethod.EMAIL ->
                when (val fail = sendMailto(s.accountId, unsub.mailto.first())) {
                    null -> out(UnsubscribeOutcome.Result.DONE_EMAIL)
                    else -> if (unsub.website != null)
                        out(UnsubscribeOutcome.Result.NEEDS_WEBSITE, fail)
                    else
                        out(UnsubscribeOutcome.Result.FAILED, fail)
                }
            UnsubscribeMethod.WEBSITE ->
                out(UnsubscribeOutcome.Result.NEEDS_WEBSITE)
            UnsubscribeMethod.NONE ->
                out(UnsubscribeOutcome.Result.NO_LINK)
        }
    }

    /** The user confirmed they opened the website: records the sender as unsubscribed now. */
    override suspend fun websiteOpened(key: String) {
        lock.withLock {
            val prior = states[key] ?: SubscriptionState()
            // Confirming the website also clears kept, so the sender can again qualify for the
            // junk pass.
            save(states + (key to prior.copy(status = SubscriptionStatus.UNSUBSCRIBED, statusAt = clock.millis(), kept = false)))
        }
        recompute()
    }

    /** "Mantener": marks or unmarks the senders as kept. */
    override suspend fun setKept(keys: List<String>, kept: Boolean) {
        lock.withLock {
            val updated = states.toMutableMap()
            // Keys without saved state get a default state carrying the new kept flag.
            keys.forEach { k -> updated[k] = (updated[k] ?: SubscriptionState()).copy(kept = kept) }
            save(updated)
        }
        recompute()
    }

    /**
     * "Siempre a Otros": routes the selected senders to the Other tab — a [SenderRule] in the
     * classifier (so future mail lands there) plus a `SetTab` for their existing Inbox mail. Returns
     * how many existing messages were moved. Nothing is deleted or unsubscribed.
     */
    override suspend fun alwaysToOther(keys: List<String>): Int {
        // Cached subscriptions are used, and recompute runs only when none of the keys match them.
        val subs = subsFlow.value.filter { it.key in keys }.ifEmpty { recompute().filter { it.key in keys } }
        subs.forEach { classifier.setRule(SenderRule(it.fromAddress, InboxTab.OTHER)) }
        val inbox = listStore.listMessages().filter {
            it.role == FolderRole.INBOX && subs.any { s -> s.key == SubscriptionGrouping.key(it.accountId, it.listId, it.fromEmail) }
        }
        // One SetTab is queued per account. A failed enqueue is ignored and the other accounts
        // still proceed.
        for ((_, ids) in inbox.groupBy { it.accountId }) {
            runCatching { operations.enqueue(MailOperation.SetTab(ids.map { it.messageId }, InboxTab.OTHER, false)) }
        }
        return inbox.size
    }

    /** Sends the selected senders' existing mail to Trash. Returns (moved count, undo op ids). */
    override suspend fun deleteMail(keys: List<String>): Pair<Int, List<OperationId>> {
        val msgs = listStore.listMessages()
        val sel = msgs.filter { SubscriptionGrouping.key(it.accountId, it.listId, it.fromEmail) in keys }
        val result = deleteMessages(sel)
        recompute()
        return result
    }

    private suspend fun deleteMessages(list: List<ListMessage>): Pair<Int, List<OperationId>> {
        val ops = mutableListOf<OperationId>()
        var count = 0
        // Duplicate messages are removed, then one Delete is queued per folder. A folder whose
        // enqueue fails adds neither an id nor a count.
        list.distinctBy { it.messageId }.groupBy { it.folderId }.values.forEach { inFolder ->
            val id = runCatching { operations.enqueue(MailOperation.Delete(inFolder.map { it.messageId })) }.getOrNull() ?: return@forEach
            ops += id
            count += inFolder.size
        }
        return count to ops
    }

    /** Undoes the given operations, newest first. */
    override suspend fun undo(ids: List<OperationId>) {
        // Undo runs newest first. A failed undo doesn't stop the rest.
        ids.asReversed().forEach { runCatching { operations.undo(it) } }
        recompute()
    }

    // ---- auto-junk ----

    /**
     * For each sender due for junk, adds its address to the blocked senders, moves its Inbox mail
     * that arrived after the grace period to Spam and marks it junked. No-op when nothing qualifies.
     */
    private suspend fun applyJunk() {
        // This reads the list published by the preceding recompute, not a fresh one.
        val snapshot = subsFlow.value
        val currentStates = lock.withLock { states }
        val due = SubscriptionGrouping.dueForJunk(snapshot, currentStates)
        if (due.isEmpty()) return

        settings.update { s -> s.copy(blockedSenders = s.blockedSenders + due.map { it.fromAddress }) }

        // Only mail that arrived after the grace period — never older history.
        val all = listStore.listMessages()
        for (s in due) {
            // A sender without a status time is still blocked and marked junked, but none of its
            // mail is moved.
            val unsubAt = s.statusAt ?: continue
            // Only mail strictly later than unsubscribe time plus GRACE is moved. For example, if
            // GRACE is two days and the sender unsubscribed on day 0, a message from day 3 moves
            // and one from day 1 stays.
            val arrivedAfter = unsubAt.plus(Subscription.GRACE)
            val recent = all.filter {
                it.role == FolderRole.INBOX &&
                    it.date.isAfter(arrivedAfter) &&
                    SubscriptionGrouping.key(it.accountId, it.listId, it.fromEmail) == s.key
            }
            if (recent.isEmpty()) continue
            runCatching { operations.enqueue(MailOperation.SetJunk(recent.map { it.messageId }, true)) }
        }
        lock.withLock {
            val updated = states.toMutableMap()
            // Every due sender is marked junked, including those with no recent Inbox mail.
            due.forEach { s -> updated[s.key] = (updated[s.key] ?: SubscriptionState()).copy(junked = true) }
            save(updated)
        }
    }

    /**
     * Callers hold lock. Memory is updated first and a failed write is ignored, so the in-memory
     * map can be ahead of the file until the next successful save.
     */
    private fun save(updated: Map<String, SubscriptionState>) {
        states = updated
        runCatching { file.save(updated) }
    }

    companion object {
        /** The four headers the scan reads. */
        val LIST_FIELDS = listOf("LIST-ID", "LIST-UNSUBSCRIBE", "LIST-UNSUBSCRIBE-POST", "PRECEDENCE")

        /** Headers the DKIM alignment check reads: the sender identity plus the verifier's verdict. */
        val AUTH_FIELDS = listOf("FROM", "AUTHENTICATION-RESULTS")

        /** The UIDVALIDITY carried in a store message id (its second-to-last `:` part), or null if
         *  the id has fewer than three parts or that part isn't a number. */
        fun uidValidityOf(id: MessageId): Long? {
            // For example, "a:b:7:42" gives 7, while "a:42" gives null.
            val parts = id.value.split(':')
            return if (parts.size >= 3) parts[parts.size - 2].toLongOrNull() else null
        }
    }
}
