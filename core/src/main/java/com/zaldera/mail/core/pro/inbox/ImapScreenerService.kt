/*
 * Keeps the screener's lists of held senders and recently passed senders, records approve and
 * block decisions, and files screened-out mail by queuing mail operations. start feeds store
 * queries into collectors and a poller, each handed this service, and keeps the shared state in
 * the internal flows and volatile fields below. A decision first goes to the sender-book service,
 * then changes message screen marks through the writer, and last either runs processRejected or
 * moves mail back out of the screened-out folder. The mutex means only one processRejected runs at
 * a time.
 */
package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.InboxProStore
import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.ScreenDecision
import com.zaldera.mail.core.api.ScreenedOutTarget
import com.zaldera.mail.core.api.ScreenerScope
import com.zaldera.mail.core.api.ScreenerSeed
import com.zaldera.mail.core.api.ScreenerSender
import com.zaldera.mail.core.api.ScreenerService
import com.zaldera.mail.core.api.Settings
import com.zaldera.mail.core.api.TrayChoice
import com.zaldera.mail.core.classify.PublicDomains
import com.zaldera.mail.core.classify.SenderBook
import com.zaldera.mail.core.classify.TrayReason
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ScreenMark
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.core.sync.FolderRoles
import com.zaldera.mail.core.sync.ImapGateway

import java.time.Clock
import java.time.Duration
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImapScreenerService(
    private val senders: ImapSenderBookService, private val book: SenderBook,
    private val accounts: AccountRepository, private val store: MailStore,
    private val writer: MailStoreWriter, private val proStore: InboxProStore,
    private val operations: OperationQueue?, private val gateway: ImapGateway?,
    private val settings: Settings, internal val clock: Clock = Clock.systemUTC(),
) : ScreenerService {

    /**
     * Mutable flows behind the read-only waiting and passed; approve and reject also edit
     * waitingFlow directly so the row vanishes before the store flow re-emits.
     */
    internal val waitingFlow = MutableStateFlow<List<ScreenerSender>>(emptyList())
    internal val passedFlow = MutableStateFlow<List<ScreenerSender>>(emptyList())
    override val waiting: StateFlow<List<ScreenerSender>> = waitingFlow.asStateFlow()
    override val passed: StateFlow<List<ScreenerSender>> = passedFlow.asStateFlow()
    /**
     * Held by processRejected so a reject-triggered run and a poller run cannot both read the same
     * OUT messages and queue them twice.
     */
    private val lock = Mutex()
    /**
     * A non-empty list makes start a no-op; stop clears it so start can run again.
     */
    private val jobs = mutableListOf<Job>()
    /**
     * Lowercased address to display name, copied to a local in mentionsIn so one call sees a
     * single snapshot.
     */
    @Volatile internal var people: Map<String, String> = emptyMap()
    @Volatile internal var lastHeld: List<MessageSummary> = emptyList()

    /**
     * Each launched job is kept in jobs, so stop can cancel all four.
     */
    fun start(scope: CoroutineScope, period: Duration = Duration.ofSeconds(30)) {
        if (jobs.isNotEmpty()) return
        val inbox = MailboxSelector.Unified(FolderRole.INBOX)
        // Names of the people written to, from the sent mail; the held senders are regrouped on
        // each change.
        jobs += scope.launch {
            // unreadOnly is false so read sent mail also counts; the number passed is the query's
            // size limit.
            store.conversations(ConversationQuery(MailboxSelector.Unified(FolderRole.SENT), unreadOnly = false), 3000)
                .collect(PeopleCollector(this@ImapScreenerService))
        }
        // The held inbox conversations: the senders waiting for a decision.
        jobs += scope.launch {
            store.conversations(ConversationQuery(inbox, unreadOnly = false, held = true), 5000)
                .collect(LastHeldCollector(this@ImapScreenerService))
        }
        // Recent inbox mail: the senders let through in the last day.
        jobs += scope.launch {
            store.conversations(ConversationQuery(inbox, unreadOnly = false), 400)
                .collect(PassedCollector(this@ImapScreenerService))
        }
        // Screened-out mail is filed every period; failures wait for the next round.
        jobs += scope.launch { RejectedPoller(this@ImapScreenerService, period).poll(this) }
    }

    fun stop() { jobs.forEach(Job::cancel); jobs.clear() }

    /** Groups held messages into one row per sender. */
    internal fun group(msgs: List<MessageSummary>): List<ScreenerSender> =
        msgs.groupBy { it.from.email.lowercase() }.map { (email, rows) ->
            val sorted = rows.sortedBy { it.date }
            val first = sorted.first(); val last = sorted.last()
            ScreenerSender(email, last.from.name?.takeIf { it.isNotBlank() }, last.accountId, first.subject, first.preview,
                last.date, first.tray ?: Tray.IMPORTANT, first.trayKind, first.trayWhy, sorted.map { it.id },
                sorted.map { it.conversationId }.distinct(), TrayReason.listOf(first.trayWhy), mentionsIn(first))
        }.sortedByDescending { it.date }

    /**
     * Every identity address plus each account's own address, lowercased, for excluding the user
     * from seeds.
     */
    internal fun ownAddresses(): Set<String> =
        accounts.accounts.value.flatMap { it.identities.map(Identity::email) + it.email }.map { it.lowercase() }.toSet()

    /**
     * Recipients whose address is in people come first, then names found in subject plus preview.
     * A name only matches on word edges: "ann lee" is found in "hi ann lee!" but not in "joann
     * lee". Text matches stop being added at three, and take(3) also caps the recipient hits.
     */
    internal fun mentionsIn(m: MessageSummary): List<String> {
        val map = people
        if (map.isEmpty()) return emptyList()
        val out = linkedSetOf<String>()
        for (a in m.to + m.cc) map[a.email.lowercase()]?.let { out += it }
        val text = (m.subject + " " + m.preview).lowercase()
        for (name in map.values) if (out.size < 3) {
            val n = name.lowercase()
            val i = text.indexOf(n)
            if (i >= 0 && (i == 0 || !text[i - 1].isLetterOrDigit()) && (i + n.length >= text.length || !text[i + n.length].isLetterOrDigit())) out += name
        }
        return out.take(3)
    }

    private fun pattern(s: ScreenerSender, scope: ScreenerScope): String = when {
        scope.byList && s.listId != null -> s.listId
        scope.wholeDomain && s.domain.isNotEmpty() -> "@" + s.domain
        else -> s.email
    }

    /**
     * Null when no account has this id.
     */
    private fun accountEmail(id: AccountId) = accounts.accounts.value.firstOrNull { it.id == id }?.email?.lowercase()

    /**
     * A tray is stored only when it differs from the current guess. Only HELD marks are cleared,
     * so any other mark on these messages stays.
     */
    override suspend fun approve(sender: ScreenerSender, scope: ScreenerScope, tray: Tray?) {
        val pattern = pattern(sender, scope)
        senders.setScreen(pattern, ScreenDecision.APPROVED, if (scope.onlyThisAccount) accountEmail(sender.accountId) else null)
        if (tray != null && tray != sender.guess) senders.setTray(pattern, TrayChoice.of(tray))
        writer.updateMessages(sender.messageIds) { if (it.screen == ScreenMark.HELD) it.copy(screen = ScreenMark.NONE) else it }
        waitingFlow.value = waitingFlow.value.filter { it.email != sender.email }
    }

    override suspend fun reject(sender: ScreenerSender, scope: ScreenerScope) {
        val pattern = pattern(sender, scope)
        senders.setScreen(pattern, ScreenDecision.BLOCKED, if (scope.onlyThisAccount) accountEmail(sender.accountId) else null)
        // Marks every message OUT whatever its mark, so processRejected picks them up.
        writer.updateMessages(sender.messageIds) { it.copy(screen = ScreenMark.OUT) }
        waitingFlow.value = waitingFlow.value.filter { it.email != sender.email }
        // The block stands even if filing fails; the poller tries again each period.
        runCatching { processRejected() }
    }

    override suspend fun undo(sender: ScreenerSender) {
        listOfNotNull(sender.email, "@" + sender.domain, sender.listId).forEach { p ->
            if (book.entry(p)?.screen != null) senders.setScreen(p, null)
        }
        writer.updateMessages(sender.messageIds) { it.copy(screen = ScreenMark.HELD) }
        restoreFromScreenedOut(sender.email, sender.accountId)
        sender.listId?.let { restoreFromScreenedOut(it, sender.accountId) }
    }

    override suspend fun change(pattern: String, approved: Boolean) {
        senders.setScreen(pattern, if (approved) ScreenDecision.APPROVED else ScreenDecision.BLOCKED)
        // Blocking files the mail now; approving restores matching mail in every account.
        if (!approved) runCatching { processRejected() } else accounts.accounts.value.forEach { restoreFromScreenedOut(pattern, it.id) }
    }

    /**
     * Counts written addresses, and senders of the last 90 days not already written, both without
     * own addresses. With written {a, b, me}, recent {b, c} and own {me}, the counts are 2 and 1.
     * Only non-public domains of the accounts are offered.
     */
    override suspend fun seedPreview(): ScreenerSeed {
        val known = proStore.writtenAddresses().toSet()
        val recent = proStore.inboxSenders(clock.instant().minus(Duration.ofDays(90))).keys - known
        val own = ownAddresses()
        val domains = accounts.accounts.value.map { it.email.substringAfter('@').lowercase() }
            .filter { it.isNotEmpty() && !PublicDomains.isPublic(it) }.distinct()
        return ScreenerSeed((known - own).size, (recent - own).size, domains)
    }

    /**
     * The union of the chosen sources, minus own addresses, is passed to seedApproved, whose Int
     * is returned.
     */
    override suspend fun activate(seedWritten: Boolean, seedRecentInbox: Boolean): Int {
        val emails = buildSet {
            if (seedWritten) addAll(proStore.writtenAddresses())
            if (seedRecentInbox) addAll(proStore.inboxSenders(clock.instant().minus(Duration.ofDays(90))).keys)
        } - ownAddresses()
        return senders.seedApproved(emails)
    }

    /** Sends screened-out inbox messages to the configured target; returns how many were queued. */
    override suspend fun processRejected(): Int = lock.withLock {
        // Only the first emission is used, and only each conversation's latest message is checked
        // for OUT.
        val out = store.conversations(ConversationQuery(MailboxSelector.Unified(FolderRole.INBOX), unreadOnly = false), 5000)
            .first().map(Conversation::latest).filter { it.screen == ScreenMark.OUT }
        val queue = operations ?: return@withLock 0
        if (out.isEmpty()) return@withLock 0
        val to = settings.values.value.inboxPro.screenedOutTo
        var n = 0
        // Grouped by account because the screened-out folder is per account.
        for ((acc, rows) in out.groupBy { it.accountId }) {
            val ids = rows.map { it.id }
            try {
                when (to) {
                    ScreenedOutTarget.JUNK -> queue.enqueue(MailOperation.SetJunk(ids, true))
                    ScreenedOutTarget.TRASH -> queue.enqueue(MailOperation.Delete(ids))
                    // When no folder can be found or made, continue skips this account without
                    // counting it.
                    ScreenedOutTarget.FOLDER -> queue.enqueue(MailOperation.Move(ids, (screenedOutFolder(acc, true) ?: continue).id))
                }
                n += ids.size
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // a failing account is skipped, the others are still processed
            }
        }
        n
    }

    /** Moves messages matching the pattern from the screened-out folder back to the inbox. */
    private suspend fun restoreFromScreenedOut(pattern: String, acc: AccountId) {
        val queue = operations ?: return
        val folder = screenedOutFolder(acc, false) ?: return
        val inbox = store.folders(acc).first().firstOrNull { it.role == FolderRole.INBOX } ?: return
        val p = SenderBook.normalize(pattern)
        val rows = store.conversations(ConversationQuery(MailboxSelector.InFolder(folder.id), unreadOnly = false), 5000).first().map(Conversation::latest)
            .filter { m ->
                val e = m.from.email.lowercase()
                when {
                    p.startsWith("list:") -> TrayReason.listOf(m.trayWhy) == p
                    else -> e == p || p.startsWith("@") && (e.endsWith(p) || e.substringAfter('@').endsWith("." + p.drop(1)))
                }
            }
        // OUT marks are cleared only after the move is queued; a failed enqueue leaves marks and
        // mail as they were.
        if (rows.isNotEmpty()) runCatching { queue.enqueue(MailOperation.Move(rows.map { it.id }, inbox.id)) }.onSuccess {
            writer.updateMessages(rows.map { it.id }) { if (it.screen == ScreenMark.OUT) it.copy(screen = ScreenMark.NONE) else it }
        }
    }

    /**
     * The name depends on the provider and is matched ignoring case. With a gateway, namedFolder
     * decides whether the server needs the folder created. Without one, a local REGULAR folder is
     * added after the highest order, so an empty list gives order 1.
     */
    private suspend fun screenedOutFolder(acc: AccountId, create: Boolean): Folder? {
        val names = if (accounts.accounts.value.firstOrNull { it.id == acc }?.provider == ProviderKind.GMAIL) listOf(GMAIL_FOLDER)
                    else listOf(FOLDER)
        store.folders(acc).first().firstOrNull { f -> names.any { f.name.equals(it, true) } }?.let { return it }
        if (!create) return null
        gateway?.let { gw ->
            val (folder, needs) = gw.namedFolder(acc, names)
            if (needs) gw.createOnServer(folder)
            return folder
        }
        val folders = store.folders(acc).first()
        val folder = Folder(FolderRoles.folderId(acc, names.first()), acc, names.first(), names.first(), FolderRole.REGULAR,
            order = (folders.maxOfOrNull(Folder::order) ?: 0) + 1)
        writer.replaceFolders(acc, folders + folder)
        return folder
    }

    companion object {
        const val FOLDER = "Screened Out"
        const val GMAIL_FOLDER = "1B Screened Out"

        internal fun peopleOf(sent: List<MessageSummary>, own: Set<String>): Map<String, String> {
            val out = HashMap<String, String>()
            sent.forEach { m ->
                (m.to + m.cc).forEach { a ->
                    val e = a.email.lowercase(); if (e in own || e in out) return@forEach
                    a.name?.trim()?.trim('"', '\'')?.takeIf { it.length >= 5 && it.split(' ').count(String::isNotBlank) >= 2 && '@' !in it }?.let { out[e] = it }
                }
            }
            return out
        }
    }
}
