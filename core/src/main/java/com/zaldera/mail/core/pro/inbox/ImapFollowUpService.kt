package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.FollowUpItem
import com.zaldera.mail.core.api.FollowUpPlan
import com.zaldera.mail.core.api.FollowUpService
import com.zaldera.mail.core.api.InboxProStore
import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.Settings
import com.zaldera.mail.core.classify.TextPatterns
import com.zaldera.mail.core.classify.TrayReason
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.sync.ImapGateway
import java.security.MessageDigest
import java.time.Clock
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * IMAP FollowUp service.
 *
 * The follow-up lives on the server as keywords of the sent message:
 *
 *   \$1BFollowUp          the flag
 *   \$1BDue_yyyyMMddHHmm  when (UTC)
 *   \$1BFollowAny         any reply counts
 *   \$1BFollowTo_<hash>   only replies from that address count
 *
 * Servers without keywords keep the same data in a marks index, mirrored to a
 * state folder on the server.
 *
 * A reply that arrives in the conversation clears the follow-up. Automatic
 * replies do not clear it, but they do show up in the item.
 *
 * An explicit point in time from the plan is used as-is; an interval falls back
 * to [settings][com.zaldera.mail.core.api.InboxProSettings].
 */
class ImapFollowUpService(
    private val accounts: AccountRepository,
    private val store: MailStore,
    private val proStore: InboxProStore,
    private val operations: OperationQueue?,
    private val gateway: ImapGateway?,
    private val settings: Settings,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val active: () -> Boolean = { true },
) : FollowUpService {

    private val itemsFlow = MutableStateFlow<List<FollowUpItem>>(emptyList())
    override val items: StateFlow<List<FollowUpItem>> = itemsFlow.asStateFlow()

    private val keywords = ConcurrentHashMap<AccountId, Boolean>()

    private val lock = Mutex()
    private val jobs = mutableListOf<Job>()

    /** Lowercased addresses of all accounts and their identities. */
    private fun own(): Set<String> =
        accounts.accounts.value.flatMap { a -> a.identities.map { it.email } + a.email }
            .map { it.lowercase() }.toSet()

    override fun dueFor(from: Instant, plan: FollowUpPlan): Instant {
        plan.at?.let { return it }
        val prefs = settings.values.value.inboxPro
        val zone = clock.zone
        // An unreadable follow-up time falls back to 09:00.
        val time = runCatching { LocalTime.parse(prefs.followTime) }
            .getOrDefault(LocalTime.of(9, 0))
        // An interval the user handed us always wins: the preference is only the
        // default.
        var day = from.atZone(zone).toLocalDate()
            .plusDays((plan.days ?: prefs.followDays).toLong().coerceAtLeast(1))
        if (prefs.followSkipWeekends) {
            while (day.dayOfWeek == DayOfWeek.SATURDAY || day.dayOfWeek == DayOfWeek.SUNDAY) {
                day = day.plusDays(1)
            }
        }
        return day.atTime(time).atZone(zone).toInstant()
    }

    /**
     * Records the follow-up request against the fingerprint of subject and
     * recipients; [refresh] applies it once the sent message shows up.
     */
    override suspend fun request(
        accountId: AccountId,
        subject: String,
        to: List<String>,
        plan: FollowUpPlan,
    ) {
        val key = fingerprint(subject, to)
        // Stored as "requestedMillis|days|atMillis|onlyTo", with empty fields for null values.
        val value = listOf(
            clock.millis().toString(),
            plan.days?.toString() ?: "",
            plan.at?.toEpochMilli()?.toString() ?: "",
            plan.onlyTo?.lowercase() ?: "",
        ).joinToString("|")
        // A second request with the same subject and recipients replaces the first.
        lock.withLock {
            val pending = proStore.marks(accountId, PENDING) + (key to value)
            proStore.replaceMarks(accountId, PENDING, pending)
        }
        refresh()
    }

    override suspend fun set(sent: MessageId, plan: FollowUpPlan) {
        lock.withLock {
            val m = store.message(sent).first()
            // Here the due date counts from now, not from the message's date.
            if (m != null) apply(m, dueFor(clock.instant(), plan), plan.onlyTo)
        }
        // Mutex is not reentrant, so refresh runs only after the lock is released; calling it
        // inside withLock would suspend forever.
        refresh()
    }

    override suspend fun cancel(sent: MessageId) {
        lock.withLock {
            val m = store.message(sent).first()
            if (m != null) clear(m)
        }
        refresh()
    }

    private suspend fun apply(m: MessageSummary, due: Instant, onlyTo: String?) {
        // Without an operation queue nothing is written, not even to the marks index.
        val ops = operations ?: return
        // The hashed addressee goes into the keyword and into the index entry alike.
        val to = onlyTo?.let { FOLLOW_TO + hash(it) } ?: FOLLOW_ANY
        if (!supportsKeywords(m)) {
            val hdr = m.headerMessageId ?: return
            // Index value is "yyyyMMddHHmm|hash", with an empty hash when any reply counts;
            // without a Message-ID nothing is recorded.
            writeIndex(m.accountId, mapOf(hdr to "${STAMP.format(due)}|${onlyTo?.let { hash(it) } ?: ""}"), emptySet())
            return
        }
        // Due and addressee keywords other than the ones being set are removed first, then only
        // the missing keywords are added.
        val stale = m.flags.keywords.filter {
            isFollowKeyword(it) && it != FOLLOW && it != to && it != dueKeyword(due)
        }
        for (k in stale) ops.enqueue(MailOperation.SetKeyword(listOf(m.id), k, false))
        for (k in listOf(FOLLOW, dueKeyword(due), to)) {
            if (k !in m.flags.keywords) ops.enqueue(MailOperation.SetKeyword(listOf(m.id), k, true))
        }
    }

    private suspend fun clear(m: MessageSummary) {
        val ops = operations ?: return
        for (k in m.flags.keywords.filter { isFollowKeyword(it) }) {
            ops.enqueue(MailOperation.SetKeyword(listOf(m.id), k, false))
        }
        val hdr = m.headerMessageId ?: return
        val marks = proStore.marks(m.accountId, MARK)
        // The index is rewritten only when it holds this message, sparing a server round trip.
        if (hdr in marks) writeIndex(m.accountId, emptyMap(), setOf(hdr))
    }

    // --- Refresh ------------------------------------------------

    override suspend fun refresh() = lock.withLock {
        // Pending requests that have found their sent message are applied and leave
        // the pending pile; those older than 60 days are dropped.
        val sent = store.conversations(ConversationQuery(MailboxSelector.Unified(FolderRole.SENT)), SCAN)
            .first().map { it.latest }
        for (acc in accounts.accounts.value) {
            val pending = proStore.marks(acc.id, PENDING)
            if (pending.isEmpty()) continue
            val remaining = pending.toMutableMap()
            for ((key, value) in pending) {
                val parts = value.split('|')
                val requested = parts.getOrNull(0)?.toLongOrNull()?.let { Instant.ofEpochMilli(it) }
                // An entry with an unreadable request time, or older than 60 whole days, is
                // dropped; toDays truncates, so 60 days and 23 hours is still kept.
                if (requested == null || Duration.between(requested, clock.instant()).toDays() > 60L) {
                    remaining.remove(key); continue
                }
                val arrived = sent
                    .filter { it.accountId == acc.id
                        && !it.date.isBefore(requested.minusSeconds(120))
                        && fingerprint(it.subject, (it.to + it.cc).map { a -> a.email }) == key }
                    .minByOrNull { it.date }
                    ?: continue
                val days = parts.getOrNull(1)?.toIntOrNull()
                val at = parts.getOrNull(2)?.toLongOrNull()?.let { Instant.ofEpochMilli(it) }
                val onlyTo = parts.getOrNull(3)?.takeUnless { it.isBlank() }
                val plan = FollowUpPlan(days, at, onlyTo)
                // The due date counts from the sent message's date, not from the time of the
                // request.
                apply(arrived, dueFor(arrived.date, plan), plan.onlyTo)
                remaining.remove(key)
            }
            if (remaining.size != pending.size) proStore.replaceMarks(acc.id, PENDING, remaining)
        }
        val me = own()

        // Marks index per account: the fallback for servers without keywords.
        val indexed = accounts.accounts.value.associate { it.id to proStore.marks(it.id, MARK) }

        val sentConvs = store.conversations(
            ConversationQuery(MailboxSelector.Unified(FolderRole.SENT)), SCAN,
        ).first()
        // Only the latest message of each of at most SCAN conversations is checked for a
        // follow-up.
        val candidates = sentConvs.map { it.latest }

        val out = ArrayList<FollowUpItem>()
        for (sent in candidates) {
            val marks = indexed[sent.accountId].orEmpty()
            val (due, onlyTo) = followOf(sent, marks) ?: continue

            val thread = store.conversationMessages(sent.conversationId).first()
            // A reply must be strictly later than the sent message, not from one of our own
            // addresses, and not a draft.
            val after = thread.filter {
                it.date.isAfter(sent.date)
                    && it.from.email.lowercase() !in me
                    && !it.flags.draft
            }
            // The addressee filter: if the follow-up waits only for replies from X,
            // Y's reply doesn't clear it. Automatic replies don't clear either, but
            // they do show up in the item.
            val humanAfter = after.filter {
                // onlyTo holds a hash, so the sender is hashed to compare; hash trims and
                // lowercases first.
                !isAutomatic(it) && (onlyTo == null || hash(it.from.email) == onlyTo)
            }
            if (humanAfter.isNotEmpty()) {
                // When active() is false nothing is cleared, but the replied message still stays
                // out of the items.
                if (active()) clear(sent)
                continue
            }
            val autoReply = after.filter { isAutomatic(it) }.maxByOrNull { it.date }
            out.add(FollowUpItem(sent, due, onlyTo, autoReply))
        }
        // One item per sent message, earliest due first.
        itemsFlow.value = out.distinctBy { it.sent.id }.sortedBy { it.due }
    }

    /** Due date and hashed addressee of a sent message's follow-up, or null if there
     *  is none. Keywords come first; the marks are the fallback for servers
     *  without them. */
    private fun followOf(m: MessageSummary, marks: Map<String, String>): Pair<Instant, String?>? {
        val keys = m.flags.keywords
        if (keys.any { it.equals(FOLLOW, ignoreCase = true) }) {
            // With the flag present but no readable due keyword there is no follow-up at all; the
            // marks index is not consulted.
            val due = keys.firstNotNullOfOrNull {
                if (it.startsWith(DUE_PREFIX, true)) {
                    parseStamp(it.substring(DUE_PREFIX.length))
                } else null
            } ?: return null
            val onlyTo = keys.firstOrNull { it.startsWith(FOLLOW_TO, true) }
                ?.substring(FOLLOW_TO.length)
            return due to onlyTo
        }
        val hdr = m.headerMessageId ?: return null
        val value = marks[hdr] ?: return null
        val stamp = value.substringBefore('|')
        val due = parseStamp(stamp) ?: return null
        // Without a '|' the addressee is null, so any reply counts.
        val onlyTo = value.substringAfter('|', "").takeUnless { it.isBlank() }
        return due to onlyTo
    }

    private suspend fun supportsKeywords(m: MessageSummary): Boolean {
        // Only a successful probe is cached. No gateway, an unknown folder or a failed probe all
        // assume keywords without caching, so a later call probes again.
        keywords[m.accountId]?.let { return it }
        val gw = gateway ?: return true
        val folder = store.folders(m.accountId).first().firstOrNull { it.id == m.folderId }
            ?: return true
        return runCatching {
            // A "\*" in PERMANENTFLAGS means the client may create new keywords in this mailbox,
            // which the follow-up keywords need.
            gw.onControl(m.accountId) { s -> "\\*" in s.select(folder.serverId).permanentFlags }
        }.fold(
            onSuccess = { ok -> keywords[m.accountId] = ok; ok },
            onFailure = { if (it is CancellationException) throw it; true },
        )
    }

    /** Treats the account as having no IMAP keywords, so the marks index is used. */
    fun forceIndex(acc: AccountId) {
        keywords[acc] = false
    }

    private suspend fun writeIndex(acc: AccountId, add: Map<String, String>, remove: Set<String>) {
        val marks = proStore.marks(acc, MARK).toMutableMap()
        val gw = gateway
        if (gw == null) {
            marks += add
            for (k in remove) marks.remove(k)
        } else {
            // With a gateway the state folder decides: its messages are merged in order, later
            // ones overriding earlier keys, the change is applied, the result written back over
            // the old UIDs, and the local marks replaced by it wholesale.
            val all = gw.onControl(acc) { s ->
                val path = StateFolder.path(s, true)!!
                val existing = StateFolder.read(s, path, STATE)
                val merged = LinkedHashMap<String, String>()
                for (m in existing) ImapPileService.decode(m.body).forEach { (k, v) -> merged[k] = v }
                merged += add
                for (k in remove) merged.remove(k)
                StateFolder.write(s, path, STATE, ImapPileService.encode(merged),
                    existing.map { it.uid }, clock)
                merged
            }
            marks.clear()
            marks += all
        }
        proStore.replaceMarks(acc, MARK, marks)
    }

    /** Reloads the marks of accounts without IMAP keywords from the state folder
     *  on the server. */
    suspend fun refreshIndexes() {
        val gw = gateway ?: return
        for (acc in accounts.accounts.value) {
            // Only accounts already known to lack keywords are reloaded; accounts not yet probed
            // are skipped.
            if (keywords[acc.id] != false) continue
            val all = gw.onControl(acc.id) { s ->
                val path = StateFolder.path(s, false) ?: return@onControl emptyMap<String, String>()
                StateFolder.read(s, path, STATE).flatMap { ImapPileService.decode(it.body).toList() }.toMap()
            }
            proStore.replaceMarks(acc.id, MARK, all)
        }
    }

    // --- Lifecycle ----------------------------------------------

    fun start(scope: CoroutineScope, period: Duration = Duration.ofMinutes(1)) {
        // Calling start again while running does nothing; stop empties jobs so start works again.
        if (jobs.isNotEmpty()) return
        // Changes in the sent or inbox conversations trigger a refresh; the timer
        // catches up on due dates passing.
        jobs += scope.launch {
            val sources = listOf(
                store.conversations(ConversationQuery(MailboxSelector.Unified(FolderRole.SENT)), SCAN),
                store.conversations(ConversationQuery(MailboxSelector.Unified(FolderRole.INBOX)), 200),
            )
            // conflate collapses bursts of changes into one refresh while the previous one is
            // still running.
            sources.merge().conflate().collect(FollowUpCollector(this, this@ImapFollowUpService))
        }
        // Failures are swallowed so the timer keeps running; the first timed refresh comes after
        // one period.
        jobs += scope.launch { runFollowUpRefreshLoop(this@ImapFollowUpService, period) }
    }

    fun stop() { jobs.forEach { it.cancel() }; jobs.clear() }

    companion object {
        const val STATE = "followup-v1"
        const val FOLLOW = "\$1BFollowUp"
        const val DUE_PREFIX = "\$1BDue_"
        /** Mark of the follow-up with no addressee: any reply counts as a reply. */
        const val FOLLOW_ANY = "\$1BFollowAny"
        /** Prefix of the keyword that limits the follow-up to replies from one hashed address. */
        const val FOLLOW_TO = "\$1BFollowTo_"
        private const val MARK = "FOLLOW"
        /** Requests still waiting for their sent message to show up. */
        private const val PENDING = "FOLLOW_PENDING"
        private const val SCAN = 2000
        /** Always UTC. */
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC)

        /** `\$1BDue_<utcStamp>`. */
        fun dueKeyword(at: Instant): String = DUE_PREFIX + STAMP.format(at)

        /** Parses a UTC `yyyyMMddHHmm` stamp, or null if it isn't one. */
        fun parseStamp(s: String): Instant? =
            runCatching {
                LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyyMMddHHmm")).toInstant(ZoneOffset.UTC)
            }.getOrNull()

        /** Any follow-up keyword of this service, whatever its value. */
        fun isFollowKeyword(k: String): Boolean =
            k.equals(FOLLOW, true) || k.equals(FOLLOW_ANY, true)
                || k.startsWith(DUE_PREFIX, true) || k.startsWith(FOLLOW_TO, true)

        /** First 4 bytes of the SHA-256 of the trimmed, lowercased address, as hex. */
        fun hash(email: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(email.trim().lowercase().toByteArray())
                .take(4).joinToString("") { "%02x".format(it) }

        /**
         * A reply sent by a machine: an auto-reply subject or a MACHINE tray reason.
         * It does not count as a reply.
         */
        fun isAutomatic(m: MessageSummary): Boolean =
            TextPatterns.isAutoReplySubject(m.subject)
                || TrayReason.decode(m.trayWhy)
                    .contains(TrayReason.MACHINE)

        /**
         * Fingerprint of a message from its subject and recipients.
         */
        fun fingerprint(subject: String, to: List<String>): String =
            subject.trim().lowercase() + "|" +
                to.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct().sorted().joinToString(",")
    }
}
