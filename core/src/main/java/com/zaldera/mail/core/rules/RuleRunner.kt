package com.zaldera.mail.core.rules

import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.SnoozeService
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.OperationId
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.LocalTime
import java.time.YearMonth
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The [RuleService]: keeps the rules in [persistFile] (`rules.json`, [RulesFile]), runs them with
 * [RuleEngine] on new mail, on demand and in catch-up passes, and carries out their actions through
 * the operation queue ([ops]) and [snooze]. Runs per rule this month and each rule's last good run
 * live in [stateFile]. Rules act only while [isPro] holds.
 *
 * [rules] and [lastOkDays] (days since each rule's last good run) seed a runner without files.
 */
class RuleRunner(
    private val data: RuleData,
    private val ops: OperationQueue,
    private val snooze: SnoozeService?,
    private val persistFile: File?,
    private val stateFile: File?,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val morningAt: () -> LocalTime = { LocalTime.of(8, 0) },
    private val isPro: () -> Boolean = { false },
    private val filterSource: ThunderbirdFilterSource? = null,
    rules: List<MailRule> = emptyList(),
    lastOkDays: Map<String, Int> = emptyMap(),
) : RuleService {

    @Serializable
    private data class State(
        val month: String = "",
        val runs: Map<String, Int> = emptyMap(),
        /** Rule id → epoch millis of its last good run. */
        val lastOk: Map<String, Long> = emptyMap(),
    )

    private val lock = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    /** Set when the saved rules could not be read; that file is kept aside before the first save. */
    private var rulesUnreadable = false

    private val ruleList = MutableStateFlow(load() ?: rules)
    override val rules: StateFlow<List<MailRule>> = ruleList.asStateFlow()

    private var state: State = loadState() ?: State(
        month = YearMonth.now(clock).toString(),
        lastOk = lastOkDays.mapValues { clock.millis() - Duration.ofDays(it.value.toLong()).toMillis() },
    )
    private val runs = MutableStateFlow(currentRuns())
    override val runsThisMonth: StateFlow<Map<String, Int>> = runs.asStateFlow()

    override val active: Boolean get() = isPro()

    override suspend fun save(rule: MailRule): MailRule = lock.withLock {
        // A rule without an id is new; a bad pattern pauses it instead of failing every run.
        val withId = if (rule.id.isBlank()) rule.copy(id = UUID.randomUUID().toString()) else rule
        val checked = when {
            RuleEngine.invalidPatterns(withId).isNotEmpty() -> withId.copy(problem = RuleProblem.BAD_PATTERN)
            withId.problem == RuleProblem.BAD_PATTERN -> withId.copy(problem = null)
            else -> withId
        }
        val list = ruleList.value
        val i = list.indexOfFirst { it.id == checked.id }
        store(if (i < 0) list + checked else list.toMutableList().also { it[i] = checked })
        checked
    }

    override suspend fun delete(id: String) = lock.withLock { store(ruleList.value.filterNot { it.id == id }) }

    override suspend fun move(id: String, index: Int) = lock.withLock {
        val list = ruleList.value.toMutableList()
        val rule = list.firstOrNull { it.id == id } ?: return@withLock
        list.remove(rule)
        list.add(index.coerceIn(0, list.size), rule)
        store(list)
    }

    override suspend fun setEnabled(id: String, enabled: Boolean) = lock.withLock {
        store(ruleList.value.map { if (it.id == id) it.copy(enabled = enabled) else it })
    }

    override suspend fun test(rule: MailRule, days: Int): RuleTest {
        val env = env()
        val since = env.now.minus(Duration.ofDays(days.toLong()))
        var scanned = 0
        val matches = ArrayList<MessageSummary>()
        for (account in data.accounts()) {
            if (!RuleEngine.appliesTo(rule, account.email)) continue
            for (folder in data.folders(account.id).filter { it.role == FolderRole.INBOX }) {
                val recent = data.messages(folder, SCAN_LIMIT).filter { !it.date.isBefore(since) }
                scanned += recent.size
                val view = messages(account, folder, recent, listOf(rule))
                matches += view.filter { RuleEngine.matches(rule, it, env) }.map { it.summary }
            }
        }
        return RuleTest(matches.sortedByDescending { it.date }, scanned)
    }

    override suspend fun applyNow(rule: MailRule, messages: List<MessageSummary>): RuleApplied {
        val env = env()
        val opIds = run(rule.actions.filterNot { it.type == RuleActionType.NO_NOTIFY || it.type == RuleActionType.NOTIFY_ALWAYS }, messages, env)
        if (messages.isNotEmpty()) record(mapOf(rule.id to messages.size))
        return RuleApplied(messages.size, opIds)
    }

    override suspend fun undo(applied: RuleApplied): Boolean =
        // Newest first, so each undo restores the state the next one expects.
        applied.operations.asReversed().map { runCatching { ops.undo(it) }.getOrDefault(false) }.all { it }

    override suspend fun importThunderbird(): RuleImport {
        val source = filterSource ?: return RuleImport(0, 0, emptyList(), 0)
        val (profiles, found) = source.read()
        val accounts = data.accounts()
        val imported = ArrayList<MailRule>()
        val skipped = ArrayList<String>()
        for (tb in found) {
            // The account is the one with the same address, or with the same login on the same server.
            val account = accounts.firstOrNull { a -> tb.emails.any { it.equals(a.email, ignoreCase = true) } }
                ?: accounts.firstOrNull { it.incoming.host.equals(tb.host, true) && it.incoming.username.equals(tb.user, true) }
            if (account == null) {
                skipped += tb.emails.firstOrNull() ?: "${tb.user}@${tb.host}"
                continue
            }
            ThunderbirdFilters.parse(tb.text).forEach { f ->
                imported += ThunderbirdFilters.translate(f, account.email, UUID.randomUUID().toString()).rule
            }
        }
        if (imported.isNotEmpty()) lock.withLock { store(ruleList.value + imported) }
        return RuleImport(imported.size, imported.count { it.problem != null }, skipped, profiles)
    }

    override suspend fun onNewMail(accountId: AccountId, messages: List<MessageSummary>): RuleOutcome? {
        val rules = ruleList.value.filter(RuleEngine::runnable)
        if (!active || rules.isEmpty() || messages.isEmpty()) return null
        val account = data.accounts().firstOrNull { it.id == accountId } ?: return null
        val env = env()
        val folders = data.folders(accountId).associateBy { it.id }
        val silenced = HashSet<MessageId>()
        val forced = HashSet<MessageId>()
        val matched = ArrayList<String>()
        for ((folderId, batch) in messages.groupBy { it.folderId }) {
            val folder = folders[folderId] ?: continue
            for (m in messages(account, folder, batch, rules)) {
                val decision = RuleEngine.decide(rules, m, env)
                if (decision.isEmpty) continue
                matched += decision.matched.map { it.id }
                if (decision.has(RuleActionType.NO_NOTIFY)) silenced += m.summary.id
                if (decision.has(RuleActionType.NOTIFY_ALWAYS)) forced += m.summary.id
                run(decision.actions, listOf(m.summary), env)
            }
        }
        record(matched.groupingBy { it }.eachCount(), rules.map { it.id })
        return RuleOutcome(silenced, forced)
    }

    override suspend fun catchUp(cleanup: Boolean) {
        if (!active) return
        val rules = ruleList.value.filter { RuleEngine.runnable(it) && RuleEngine.isCleanup(it) == cleanup }
        if (rules.isEmpty()) return
        val env = env()
        // Normal rules cover what arrived since their last good run (at most a week back);
        // cleanup rules look at the whole inbox, since their age condition does the choosing.
        val since = if (cleanup) null else rules.minOf { state.lastOk[it.id] ?: (clock.millis() - CATCH_UP_MS) }
            .coerceAtLeast(clock.millis() - CATCH_UP_MS)
        val matched = ArrayList<String>()
        for (account in data.accounts()) {
            for (folder in data.folders(account.id).filter { it.role == FolderRole.INBOX }) {
                val batch = data.messages(folder, SCAN_LIMIT)
                    .filter { since == null || it.date.toEpochMilli() >= since }
                for (m in messages(account, folder, batch, rules)) {
                    val decision = RuleEngine.decide(rules, m, env)
                    if (decision.isEmpty) continue
                    matched += decision.matched.map { it.id }
                    run(decision.actions, listOf(m.summary), env)
                }
            }
        }
        record(matched.groupingBy { it }.eachCount(), rules.map { it.id })
    }

    override suspend fun start() {
        catchUp(cleanup = false)
        while (true) {
            catchUp(cleanup = true)
            delay(CLEANUP_EVERY_MS)
        }
    }

    /** The rule view of [batch]: headers, body and sender facet only when [rules] need them. */
    private suspend fun messages(account: Account, folder: Folder, batch: List<MessageSummary>, rules: List<MailRule>): List<RuleMessage> {
        if (batch.isEmpty()) return emptyList()
        val needs = RuleEngine.needs(rules)
        val headers = if (needs.headers.isNotEmpty()) runCatching { data.headers(folder, batch, needs.headers) }.getOrDefault(emptyMap()) else emptyMap()
        return batch.map { m ->
            RuleMessage(
                summary = m,
                account = account.email,
                folderPath = folder.serverId,
                folderRole = folder.role,
                headers = headers[m.id]?.mapKeys { it.key.lowercase() },
                body = if (needs.body) runCatching { data.body(m, false) }.getOrNull() else null,
                senderKnown = if (needs.senderKnown) runCatching { data.isKnown(m.from.email) }.getOrNull() else null,
            )
        }
    }

    /** Carries out [actions] on [messages]; returns the queued operations. */
    private suspend fun run(actions: List<RuleAction>, messages: List<MessageSummary>, env: RuleEnv): List<OperationId> {
        if (messages.isEmpty()) return emptyList()
        val ids = messages.map { it.id }
        val out = ArrayList<OperationId>()
        for (a in actions) {
            val op: MailOperation? = when (a.type) {
                RuleActionType.MOVE, RuleActionType.COPY -> {
                    for ((accountId, group) in messages.groupBy { it.accountId }) {
                        val target = folder(accountId, a.folder) ?: continue
                        val gids = group.map { it.id }
                        out += ops.enqueue(if (a.type == RuleActionType.MOVE) MailOperation.Move(gids, target.id) else MailOperation.Copy(gids, target.id))
                    }
                    null
                }
                RuleActionType.ARCHIVE -> MailOperation.Archive(ids)
                RuleActionType.DELETE -> MailOperation.Delete(ids)
                RuleActionType.MARK_READ -> MailOperation.SetSeen(ids, true)
                RuleActionType.FLAG -> MailOperation.SetFlagged(ids, true)
                RuleActionType.CATEGORY -> a.value?.takeIf { it.isNotBlank() }?.let { MailOperation.SetKeyword(ids, it, true) }
                RuleActionType.FOCUSED -> MailOperation.SetTab(ids, InboxTab.FOCUSED, false)
                RuleActionType.OTHER -> MailOperation.SetTab(ids, InboxTab.OTHER, false)
                RuleActionType.SNOOZE -> {
                    val until = RuleEngine.snoozeUntil(a.value, env)
                    if (until != null) messages.map { it.conversationId }.distinct().forEach { snooze?.snooze(it, until) }
                    null
                }
                RuleActionType.NO_NOTIFY, RuleActionType.NOTIFY_ALWAYS -> null
            }
            if (op != null) out += ops.enqueue(op)
        }
        return out
    }

    /** A folder of the account by its server path (or name). */
    private suspend fun folder(accountId: AccountId, path: String?): Folder? {
        val p = path?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val folders = data.folders(accountId)
        return folders.firstOrNull { it.serverId.equals(p, ignoreCase = true) }
            ?: folders.firstOrNull { it.name.equals(p, ignoreCase = true) }
            ?: if (p.equals("INBOX", true)) folders.firstOrNull { it.role == FolderRole.INBOX } else null
    }

    private fun env(): RuleEnv {
        val own = data.accounts().flatMap { a -> listOf(a.email) + a.identities.map { it.email } }.map { it.lowercase() }.toSet()
        return RuleEnv(own, clock.instant(), clock.zone, morningAt())
    }

    /** Adds [counts] to this month's runs and marks [ran] as run now. */
    private suspend fun record(counts: Map<String, Int>, ran: List<String> = counts.keys.toList()) = lock.withLock {
        val month = YearMonth.now(clock).toString()
        val base = if (state.month == month) state.runs else emptyMap()
        val now = clock.millis()
        state = State(
            month = month,
            runs = base + counts.mapValues { (id, n) -> (base[id] ?: 0) + n },
            lastOk = state.lastOk + ran.associateWith { now },
        )
        runs.value = currentRuns()
        stateFile?.let { f -> withContext(Dispatchers.IO) { write(f, json.encodeToString(State.serializer(), state)) } }
    }

    private fun currentRuns(): Map<String, Int> =
        if (state.month == YearMonth.now(clock).toString()) state.runs else emptyMap()

    private suspend fun store(list: List<MailRule>) {
        ruleList.value = list
        persistFile?.let { f ->
            withContext(Dispatchers.IO) {
                // The unreadable file is kept once beside it, so saving goes on without losing it.
                if (rulesUnreadable) { f.copyTo(File(f.parentFile, f.name + ".unreadable"), overwrite = true); rulesUnreadable = false }
                write(f, RulesFile(rules = list).encode())
            }
        }
    }

    private fun load(): List<MailRule>? =
        persistFile?.takeIf { it.isFile }?.let { f -> runCatching { RulesFile.parse(f.readText()).rules }.onFailure { rulesUnreadable = true }.getOrNull() }

    private fun loadState(): State? =
        stateFile?.takeIf { it.isFile }?.let { runCatching { json.decodeFromString(State.serializer(), it.readText()) }.getOrNull() }

    /** Temp file + rename, so a crash never leaves half a file. */
    private fun write(f: File, text: String) {
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    private companion object {
        const val SCAN_LIMIT = 2_000
        val CATCH_UP_MS = Duration.ofDays(7).toMillis()
        val CLEANUP_EVERY_MS = Duration.ofDays(1).toMillis()
    }
}
