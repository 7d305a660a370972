package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.CorrespondentLookup
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.ScreenDecision
import com.zaldera.mail.core.api.SenderBookService
import com.zaldera.mail.core.api.SenderEntry
import com.zaldera.mail.core.api.SenderSyncStatus
import com.zaldera.mail.core.api.TrayChoice
import com.zaldera.mail.core.classify.RuleInboxClassifier
import com.zaldera.mail.core.classify.SenderBook
import com.zaldera.mail.core.classify.SenderBookCodec
import com.zaldera.mail.core.classify.TrayClassifier
import com.zaldera.mail.core.classify.TrayReason
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.ScreenMark
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.core.sync.ImapGateway
import java.time.Clock
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The sender book that learns from user choices and mirrors them to a state
 * folder on the home account. Local moves are instant; rules are pushed on the
 * periodic pass (every 10 minutes by default) or shortly after a local edit.
 */
class ImapSenderBookService(
    private val classifier: RuleInboxClassifier,
    private val accounts: AccountRepository,
    private val writer: MailStoreWriter,
    private val lookup: CorrespondentLookup,
    private val gateway: ImapGateway?,
    /** Home account whose folder hosts the state; null disables mirroring. */
    private val home: () -> AccountId?,
    private val clock: Clock = Clock.systemUTC(),
) : SenderBookService {

    override val entries: StateFlow<List<SenderEntry>> = classifier.book.entries

    private val _syncStatus = MutableStateFlow(SenderSyncStatus())
    override val syncStatus: StateFlow<SenderSyncStatus> = _syncStatus.asStateFlow()

    private val syncLock = Mutex()
    private var loop: Job? = null
    @Volatile private var dirty = false
    @Volatile private var scope: CoroutineScope? = null
    private var pending: Job? = null

    /** Starts the periodic loop and wires the local-edit → push hook. */
    fun start(
        scope: CoroutineScope,
        period: Duration = Duration.ofMinutes(10),
        firstDelay: Duration = Duration.ofSeconds(15),
    ) {
        this.scope = scope
        classifier.setOnLocalChange { dirty = true; schedule() }
        // A repeated start() rewires the scope and hook but never launches a second loop.
        if (loop?.isActive == true) return
        loop = scope.launch {
            delay(firstDelay.toMillis())
            while (isActive) {
                // Cancellation is rethrown so stop() or scope cancellation ends the loop; any
                // other failure is dropped and the loop tries again after the next period.
                runCatching { syncNow() }
                    .exceptionOrNull()
                    ?.let { if (it is CancellationException) throw it }
                delay(period.toMillis())
            }
        }
    }

    fun stop() {
        loop?.cancel()
        pending?.cancel()
        classifier.setOnLocalChange(null)
    }

    // An edit pushes soon after (coalesced).
    private fun schedule() {
        val s = scope ?: return
        // Edits made while a push is already waiting start no new one; the dirty flag makes sure
        // that push includes them.
        if (pending?.isActive == true) return
        pending = s.launch {
            delay(IMMEDIATE_PUSH_DELAY_MS)
            runCatching { syncNow() }
        }
    }

    /** Re-sorts every message already in the store for this sender. Returns count. */
    override suspend fun setTray(pattern: String, tray: TrayChoice?): Int {
        classifier.setTray(pattern, tray)
        // If the book holds no entry for the pattern after the change, nothing is re-filed and 0
        // is returned.
        val entry = classifier.book.entry(pattern) ?: return 0
        return applyToMessages(listOf(entry))
    }

    override suspend fun setScreen(pattern: String, decision: ScreenDecision?, account: String?) {
        classifier.setScreen(pattern, decision, account)
        val entry = classifier.book.entry(pattern) ?: return
        applyToMessages(listOf(entry))
    }

    suspend fun seedApproved(patterns: Collection<String>): Int =
        classifier.seedApproved(patterns)

    /**
     * One convergence pass: reads the state folder, merges the remote entries
     * and writes the merged book back when needed.
     */
    override suspend fun syncNow() {
        val gw = gateway ?: return
        val account = home() ?: return
        // The periodic pass and an edit-triggered push can overlap, so passes run one at a time.
        syncLock.withLock {
            try {
                val localEntries = classifier.book.entries.value
                val read = gw.onControl(account) { store ->
                    val path = StateFolder.path(store, localEntries.isNotEmpty())
                        ?: return@onControl null
                    path to StateFolder.read(store, path, "senders-v1")
                }
                if (read != null) {
                    val (path, messages) = read
                    val remote = messages.flatMap { SenderBookCodec.decode(it.body) }
                    val incoming = classifier.mergeRemote(remote)

                    val merged = classifier.book.entries.value
                    // Merging the remote entries into an empty book gives the folder's contents in
                    // the same form as the merged book, so the two can be compared.
                    val serverEntries = SenderBook.merge(emptyList(), remote)
                    // Write back when the folder doesn't hold exactly one snapshot,
                    // when it differs from the merged book, or when we hold
                    // unpushed edits.
                    val needsWrite = messages.size != 1 ||
                        serverEntries != merged ||
                        dirty
                    if (needsWrite) {
                        // The flag is cleared before encoding, so an edit that arrives during the
                        // write sets it again and is pushed on a later pass.
                        dirty = false
                        val body = SenderBookCodec.encode(merged)
                        gw.onControl(account) { store ->
                            StateFolder.write(store, path, "senders-v1", body,
                                messages.map { it.uid }, clock)
                        }
                    }
                    // Only entries the remote merge reported are re-filed, and only after the
                    // write-back.
                    if (incoming.isNotEmpty()) applyToMessages(incoming)
                }
                // A successful pass replaces the whole status, which clears any earlier error.
                _syncStatus.value = SenderSyncStatus(lastSync = clock.millis(), homeAccount = account.value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed pass keeps the last successful sync time and only records the error.
                _syncStatus.value = _syncStatus.value.copy(
                    error = e.message ?: e.javaClass.simpleName,
                )
            }
        }
    }

    /**
     * Re-files messages already in the store for the given entries and returns
     * how many were touched. A list rule applies the list's tray; otherwise the
     * sender's own tray and screen rulings apply.
     */
    suspend fun applyToMessages(changed: List<SenderEntry>): Int {
        if (changed.isEmpty()) return 0
        // Maps each account id to its lowercased address, so screen rulings can be matched per
        // account.
        val emailToId = accounts.accounts.value.associate { it.id to it.email.lowercase() }
        var total = 0
        for (entry in changed) {
            val ids = lookup.inboxMessagesFrom(entry.pattern)
            if (ids.isEmpty()) continue
            // Counts every message found, even if relocate leaves it unchanged.
            total += ids.size
            val isList = entry.pattern.startsWith("list:")
            writer.updateMessages(ids) { m ->
                relocate(m, if (isList) entry.tray else null, isList, emailToId[m.accountId])
            }
        }
        return total
    }

    private fun relocate(
        m: MessageSummary,
        listTray: TrayChoice?,
        isList: Boolean,
        accountEmail: String?,
    ): MessageSummary {
        var out = m
        val book = classifier.book
        // The sender address is lowercased before the book is consulted.
        val email = m.from.email.lowercase()
        // A list rule uses the list's tray; otherwise the sender's own ruling.
        val effective = if (isList) listTray else book.trayFor(email)?.second
        if (effective != null) {
            val tray = when (effective) {
                TrayChoice.IMPORTANT -> Tray.IMPORTANT
                TrayChoice.UPDATES -> Tray.UPDATES
                TrayChoice.RECEIPTS -> Tray.RECEIPTS
                // "Other" keeps the current tray unless it is Important.
                TrayChoice.OTHER -> m.tray?.takeIf { it != Tray.IMPORTANT } ?: Tray.UPDATES
            }
            out = out.copy(
                tab = tray.tab,
                tray = tray,
                trayKind = if (tray == Tray.RECEIPTS) out.trayKind ?: TrayClassifier.kindFor(out.subject, out.preview) else null,
                // User choice is now the reason for this placement.
                trayWhy = TrayReason.encode(listOf(TrayReason.USER)),
            )
        } else if (TrayReason.decode(out.trayWhy).contains(TrayReason.USER)) {
            // No ruling any more: fall back to the tab's default tray.
            val tray = if (out.tab == InboxTab.OTHER) Tray.UPDATES else Tray.IMPORTANT
            out = out.copy(tray = tray, trayKind = null, trayWhy = TrayReason.encode(listOf(TrayReason.DEFAULT)))
        }
        // Approval brings held or screened-out mail back; a block screens it out.
        if (!isList) {
            when (book.screenFor(email, null, accountEmail)
                ?.second) {
                // Approval clears only held or screened-out marks and leaves any other mark as it
                // is.
                ScreenDecision.APPROVED -> if (out.screen == ScreenMark.HELD ||
                    out.screen == ScreenMark.OUT) out = out.copy(screen = ScreenMark.NONE)
                ScreenDecision.BLOCKED -> out = out.copy(screen = ScreenMark.OUT)
                null -> {}
            }
        }
        return out
    }

    private companion object {
        const val IMMEDIATE_PUSH_DELAY_MS = 5_000L
    }
}
