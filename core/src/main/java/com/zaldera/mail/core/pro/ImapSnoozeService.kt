/*
 * Snoozes conversations over IMAP by moving their inbox messages into a per-account snooze folder
 * and recording the wake-up time on the server, either as keywords when the folder's
 * PERMANENTFLAGS include \* or in an index message holding a JSON map from Message-ID to instant.
 * Local state (threads still snoozed plus threads already returned) is loaded from a JSON file,
 * changed under a mutex, then saved and republished to the two StateFlows by persist. A loop
 * launched by start calls wakeDue on a fixed period. wakeDue moves due threads, or early threads
 * with a new reply, back to the inbox, and also wakes "foreign" threads: ones found in the snooze
 * folder with an until keyword but no local entry. Server work runs inside gateway.onControl
 * sessions; local rows are removed afterwards and folder syncs are requested.
 */
package com.zaldera.mail.core.pro

import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.ReturnedItem
import com.zaldera.mail.core.api.SnoozeService
import com.zaldera.mail.core.api.SnoozedItem
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.sync.ImapGateway
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * [SnoozeService] por IMAP (carpeta diferida + keywords o índice).
 *
 * Al posponer: UID MOVE del hilo a la carpeta diferida + keyword `$1BUntil_<UTC>` cuando
 * el servidor anuncia `\*`; si no, el instante va al índice (mensaje X-1B-State reescrito).
 * Cambiar la hora quita la keyword vieja y añade la nueva.
 * Al despertar se quitan las keywords antes de mover de vuelta a la bandeja de entrada.
 */
class ImapSnoozeService(
    private val accounts: AccountRepository,
    private val store: MailStore,
    private val writer: MailStoreWriter,
    private val gateway: ImapGateway,
    stateFile: File,
    private val clock: Clock = Clock.systemUTC(),
    private val forceIndex: Boolean = false,
) : SnoozeService {

    /**
     * State is stored as JSON in stateFile, and the lambda passed here builds an empty SnoozeState
     * as the fallback value.
     */
    private val file = JsonFile(stateFile, SnoozeState.serializer()) { SnoozeState() }
    /**
     * Guards every change to state together with the persist call that follows it.
     */
    private val lock = Mutex()
    private var state: SnoozeState = file.load()

    /**
     * Built from the file alone; foreign threads only show up after the first wakeDue scan.
     */
    private val _snoozed = MutableStateFlow(publishSnoozed(state, emptyList()))
    private val _returned = MutableStateFlow(publishReturned(state))
    override val snoozed: StateFlow<List<SnoozedItem>> = _snoozed.asStateFlow()
    override val returned: StateFlow<List<ReturnedItem>> = _returned.asStateFlow()
    /**
     * Threads found on the server by scanForeign. This list is rebuilt on each wakeDue and is
     * never written to the state file.
     */
    private var foreign: List<SnoozedItem> = emptyList()
    private var loop: Job? = null
    /** Runs a dismissal under [lock] without blocking the caller's thread. */
    private val dismissScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Despierta los vencidos cada [period] mientras el bucle siga activo. */
    fun start(scope: CoroutineScope, period: Duration = Duration.ofSeconds(30)) {
        // Makes start a no-op while a loop is running; after stop, a later call launches a new
        // loop.
        if (loop?.isActive == true) return
        loop = scope.launch {
            while (isActive) {
                try {
                    wakeDue()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that stop or cancelling the scope ends the loop;
                    // any other failure is dropped and retried on the next tick.
                    throw e
                } catch (e: Exception) {
                }
                delay(period.toMillis())
            }
        }
    }

    fun stop() {
        loop?.cancel()
    }

    /**
     * Mueve los mensajes del hilo que están en la bandeja de entrada a la carpeta diferida;
     * si ya estaba pospuesto y no queda nada en la bandeja, solo cambia la hora.
     */
    override suspend fun snooze(conversationId: ConversationId, until: Instant, earlyOnReply: Boolean) {
        // Takes one snapshot of the thread's messages from the store flow.
        val all = store.conversationMessages(conversationId).first()
        // Only inbox messages that have a server UID can be moved.
        val inbox = all.filter { folderOf(it)?.role == FolderRole.INBOX && it.uid != null }
        val existing = state.entries.firstOrNull { it.conversation == conversationId.value }
        // Snoozing a thread that is already snoozed, with nothing new in the inbox, only
        // reschedules it.
        if (existing != null && inbox.isEmpty()) { changeTime(existing, until, earlyOnReply); return }
        if (inbox.isEmpty()) throw MailException(MailError.NotFound(null, "nada que posponer en la bandeja de entrada"))
        val account = inbox.first().accountId
        // The account and source folder come from the first inbox message; all UIDs in the MOVE
        // are issued against that selected folder.
        val src = folderOf(inbox.first())!!
        // create = true makes the folder on the server when it is missing, so the result is not
        // null here.
        val bundle = snoozeFolder(account, create = true)!!
        val headerIds = inbox.mapNotNull { it.headerMessageId }
        val tag = untilKeyword(until)
        gateway.onControl(account) { s ->
            val hasKw = !forceIndex && s.select(bundle.serverId).permanentFlags.contains("\\*")
            // The source must be selected before MOVE because the UIDs are relative to the
            // selected mailbox.
            s.select(src.serverId)
            val uids = inbox.mapNotNull { it.uid }
            val moved = s.move(uids, bundle.serverId)
            // Destination UIDs reported by the server for the move; the list is empty when the
            // server reports none.
            val newUids = moved?.map?.values?.toList() ?: emptyList()
            if (hasKw) {
                s.select(bundle.serverId)
                // Without reported UIDs, the moved copies are found again by Message-ID in the
                // snooze folder.
                val tagged = newUids.ifEmpty { findByMessageId(s, headerIds) }
                // The boolean adds flags when true and removes them when false, as the pair of
                // calls in changeTime shows.
                if (tagged.isNotEmpty()) s.store(tagged, listOf(SNOOZE_KEYWORD, tag), true)
            } else {
                writeIndex(s, bundle, headerIds.associateWith { until }, remove = emptySet())
            }
        }
        // Local rows are dropped at once so the inbox updates before the requested sync.
        writer.removeMessages(inbox.map { it.id })
        gateway.requestFolderSync(bundle.id)
        // The newest message of the whole thread supplies the subject and sender shown in the
        // snoozed list.
        val latest = all.maxByOrNull { it.date }
        lock.withLock {
            // Messages already in the snooze folder from an earlier snooze stay in the entry.
            val prior = state.entries.firstOrNull { it.conversation == conversationId.value }?.headerIds.orEmpty()
            val entry = SnoozeEntry(
                conversationId.value, account.value, until.toEpochMilli(), clock.millis(), earlyOnReply,
                latest?.subject ?: "", latest?.from?.email, latest?.from?.name, (prior + headerIds).distinct(), bundle.serverId,
            )
            // Replaces any earlier entry and clears a returned record for the thread, since it is
            // snoozed again.
            state = state.copy(
                entries = state.entries.filterNot { it.conversation == conversationId.value } + entry,
                returned = state.returned.filterNot { it.conversation == conversationId.value },
            )
            persist()
        }
    }

    /** Cambia la hora de un hilo ya pospuesto: quita la keyword vieja y pone la nueva (o reescribe el índice). */
    private suspend fun changeTime(e: SnoozeEntry, until: Instant, early: Boolean) {
        val account = AccountId(e.account)
        // create = false: if the folder no longer exists, only the local time changes.
        val bundle = snoozeFolder(account, create = false)
        if (bundle != null) {
            gateway.onControl(account) { s ->
                val hasKw = !forceIndex && s.select(bundle.serverId).permanentFlags.contains("\\*")
                if (hasKw) {
                    // The entry stores Message-IDs rather than UIDs, so the UIDs are searched
                    // again in the selected snooze folder.
                    val uids = findByMessageId(s, e.headerIds)
                    if (uids.isNotEmpty()) {
                        // The old keyword is rebuilt from untilMs. Both use minute precision, so
                        // it matches the string written at snooze time.
                        s.store(uids, listOf(untilKeyword(Instant.ofEpochMilli(e.untilMs))), false)
                        s.store(uids, listOf(SNOOZE_KEYWORD, untilKeyword(until)), true)
                    }
                } else {
                    writeIndex(s, bundle, e.headerIds.associateWith { until }, remove = emptySet())
                }
            }
        }
        lock.withLock {
            val list = state.entries.map {
                // Only the time and the early flag change; the Message-IDs, subject and sender
                // stay as they were.
                if (it.conversation == e.conversation) it.copy(untilMs = until.toEpochMilli(), early = early) else it
            }
            state = state.copy(entries = list)
            persist()
        }
    }

    override suspend fun unsnooze(conversationId: ConversationId) {
        // A local entry takes precedence and is woken with reason ON_TIME; the foreign list is
        // only checked when there is no local entry.
        state.entries.firstOrNull { it.conversation == conversationId.value }?.let { wake(it, ReturnedItem.Reason.ON_TIME); return }
        foreign.firstOrNull { it.conversationId == conversationId }?.let { wakeForeign(it) }
    }

    /** Vencidos + respuesta (early): vuelve solo a SU bandeja (UID MOVE) y deja RETURNED. */
    override suspend fun wakeDue(): Int {
        val now = clock.instant()
        var woke = 0
        // Iterates over a copy because wake replaces state.entries during the loop.
        for (e in state.entries.toList()) {
            val due = Instant.ofEpochMilli(e.untilMs) <= now
            // The reply check runs only for early entries that are not yet due, which saves a
            // store query otherwise.
            val reply = !due && e.early && hasNewReply(e)
            if (!due && !reply) continue
            // Example: until 10:00 and now 10:20 gives 20 minutes, which is more than 15, so LATE;
            // at exactly 10:15 the result is ON_TIME.
            val late = Duration.between(Instant.ofEpochMilli(e.untilMs), now) > Duration.ofMinutes(15)
            val reason = when {
                reply -> ReturnedItem.Reason.NEW_REPLY
                late -> ReturnedItem.Reason.LATE
                else -> ReturnedItem.Reason.ON_TIME
            }
            try {
                wake(e, reason)
                woke++
            } catch (ex: Exception) {
                // A failed wake leaves its entry in state, so the next tick retries it;
                // cancellation still propagates.
                if (ex is CancellationException) throw ex
            }
        }
        // Scans after the local wakes, so it excludes conversations as state.entries stands now.
        foreign = scanForeign()
        foreign.filter { it.until <= now }.forEach { item ->
            try {
                wakeForeign(item)
                woke++
            } catch (ex: Exception) {
                if (ex is CancellationException) throw ex
            }
        }
        // Only future foreign threads are kept. A due thread whose wake failed is dropped here
        // until a later scan finds it again.
        foreign = foreign.filter { it.until > now }
        // Republished directly because persist may not have run when nothing woke.
        _snoozed.value = publishSnoozed(state, foreign)
        return woke
    }

    override fun dismissReturned(conversationId: ConversationId) {
        // A quick check avoids launching. It is repeated under the lock because state can change
        // before the coroutine runs.
        if (state.returned.none { it.conversation == conversationId.value }) return
        dismissScope.launch {
            lock.withLock {
                if (state.returned.none { it.conversation == conversationId.value }) return@withLock
                state = state.copy(returned = state.returned.filterNot { it.conversation == conversationId.value })
                persist()
            }
        }
    }

    private suspend fun wake(e: SnoozeEntry, reason: ReturnedItem.Reason) {
        val account = AccountId(e.account)
        val bundle = snoozeFolder(account, create = false)
        // A missing inbox throws NotFound; wakeDue catches this per entry, so the entry stays
        // snoozed.
        val inbox = store.folders(account).first().firstOrNull { it.role == FolderRole.INBOX }
            ?: throw MailException(MailError.NotFound(account, "INBOX"))
        // Without a snooze folder the thread is only moved to returned in local state.
        if (bundle != null) {
            moveBack(account, bundle, inbox, e.headerIds, untilKeyword(Instant.ofEpochMilli(e.untilMs)))
        }
        lock.withLock {
            // Keeps the original snooze time so the returned item can show it.
            val item = ReturnedEntry(e.conversation, e.account, e.untilMs, clock.millis(), e.snoozedAtMs, reason.name)
            state = state.copy(
                entries = state.entries.filterNot { it.conversation == e.conversation },
                returned = state.returned.filterNot { it.conversation == e.conversation } + item,
            )
            persist()
        }
    }

    private suspend fun wakeForeign(f: SnoozedItem) {
        val account = f.accountId
        // Foreign threads are skipped silently when the folder or the inbox is missing.
        val bundle = snoozeFolder(account, create = false) ?: return
        val inbox = store.folders(account).first().firstOrNull { it.role == FolderRole.INBOX } ?: return
        // Message-ID de las filas locales; los UIDs se buscan en vivo en el servidor.
        val headerIds = f.messageIds.mapNotNull { id -> store.message(id).first()?.headerMessageId }
        moveBack(account, bundle, inbox, headerIds, untilKeyword(f.until))
        lock.withLock {
            // The snooze time of a foreign thread is unknown, so it is null and the reason is
            // always ON_TIME.
            val item = ReturnedEntry(f.conversationId.value, account.value, f.until.toEpochMilli(), clock.millis(), null, ReturnedItem.Reason.ON_TIME.name)
            state = state.copy(returned = state.returned.filterNot { it.conversation == item.conversation } + item)
            persist()
        }
    }

    private suspend fun moveBack(
        account: AccountId, bundle: Folder, inbox: Folder, headerIds: List<String>, keyword: String,
    ) {
        // Rows are read before the move so that their local IDs can be removed afterwards.
        val remaining = conversationRowsIn(bundle)
        gateway.onControl(account) { s ->
            val info = s.select(bundle.serverId)
            // Same capability test as in snooze, so the path used then is the one undone now.
            val exported = !forceIndex && info.permanentFlags.contains("\\*")
            val uids = findByMessageId(s, headerIds)
            if (uids.isNotEmpty()) {
                // Quitar las keywords antes de mover de vuelta.
                if (exported) s.store(uids, listOf(SNOOZE_KEYWORD, keyword), false)
                val moved = s.move(uids, inbox.serverId)
                s.select(inbox.serverId)
                val landed = moved?.map?.values?.toList() ?: emptyList()
                val back = landed.ifEmpty { findByMessageId(s, headerIds) }
                // The false flag removes \Seen, so returned messages come back unread.
                if (back.isNotEmpty()) s.store(back, listOf("\\Seen"), false)
            }
            if (!exported) {
                s.select(bundle.serverId)
                // On the index path the returned Message-IDs are removed from the index.
                writeIndex(s, bundle, emptyMap(), remove = headerIds.toSet())
            }
        }
        // Only local rows whose Message-ID was part of this wake are removed.
        writer.removeMessages(remaining.filter { it.headerMessageId in headerIds }.map { it.id })
        gateway.requestFolderSync(inbox.id)
        gateway.requestFolderSync(bundle.id)
    }

    private suspend fun hasNewReply(e: SnoozeEntry): Boolean {
        // Own addresses are the identities plus the account email, lowercased; an unknown account
        // gives an empty set.
        val own = accounts.account(AccountId(e.account))?.let { (it.identities.map { i -> i.email } + it.email).map { a -> a.lowercase() }.toSet() }.orEmpty()
        val msgs = store.conversationMessages(ConversationId(e.conversation)).first()
        // A reply is an inbox message that was not part of the snooze and was not sent from one of
        // the account's own addresses.
        return msgs.any { m ->
            m.headerMessageId !in e.headerIds && m.from.email.lowercase() !in own && folderOf(m)?.role == FolderRole.INBOX
        }
    }

    /** Hilos de la carpeta diferida que no están en el estado local y llevan keyword `$1BUntil_`. */
    private suspend fun scanForeign(): List<SnoozedItem> {
        val mine = state.entries.map { it.conversation }.toSet()
        val out = mutableListOf<SnoozedItem>()
        for (account in accounts.accounts.value) {
            val bundle = snoozeFolder(account.id, create = false) ?: continue
            val rows = conversationRowsIn(bundle)
            rows.groupBy { it.conversationId }.forEach { (conv, msgs) ->
                if (conv.value in mine) return@forEach
                // The earliest until keyword across the thread's messages sets the wake time;
                // threads without one are not foreign.
                val until = msgs.flatMap { it.flags.keywords }.mapNotNull { parseUntil(it) }.minOrNull() ?: return@forEach
                // maxBy cannot fail here because each group from groupBy is non-empty.
                val latest = msgs.maxBy { it.date }
                out.add(
                    SnoozedItem(
                        conv, account.id, until, null, false, latest.subject, latest.from,
                        msgs.map { it.id },
                    ),
                )
            }
        }
        return out
    }

    private suspend fun snoozeFolder(account: AccountId, create: Boolean): Folder? {
        val names = folderNames(account)
        // Looks the folder up by a case-insensitive name match among the account's local folders.
        val existing = store.folders(account).first().firstOrNull { f -> names.any { f.name.equals(it, true) } }
        if (existing != null) return existing
        if (!create) return null
        // The gateway returns the folder and whether it still has to be created on the server.
        val (folder, mustCreate) = gateway.namedFolder(account, names)
        if (mustCreate) gateway.createOnServer(folder)
        return folder
    }

    private fun folderNames(account: AccountId): List<String> {
        val isGmail = accounts.account(account)?.provider == ProviderKind.GMAIL
        return if (isGmail) listOf(GMAIL_FOLDER) else listOf(FOLDER)
    }

    /** Localiza en el servidor los UIDs por su Message-ID. */
    private fun findByMessageId(s: ImapSession, ids: List<String>): List<Long> =
        ids.flatMap { s.uidSearch("UNDELETED HEADER Message-ID \"" + it.replace("\"", "") + "\"") }.distinct()

    /** Reescribe el índice X-1B-State de la carpeta: fusiona los índices viejos, aplica altas y bajas y deja solo los Message-ID presentes. */
    private fun writeIndex(s: ImapSession, folder: Folder, add: Map<String, Instant>, remove: Set<String>) {
        s.select(folder.serverId)
        // Every earlier index message is found by its state header, so several leftover indexes
        // are merged.
        val old = s.uidSearch("UNDELETED HEADER $STATE_HEADER \"$STATE_VALUE\"")
        val merged = linkedMapOf<String, String>()
        old.forEach { uid ->
            val full = s.fetchSections(uid, listOf("")).values.firstOrNull() ?: return@forEach
            // The plain-text body is parsed as a JSON object. Unparsable bodies add nothing, but
            // they are still deleted below.
            ProMime.parse(full)?.let { ProMime.plainText(it) }
                ?.let { json -> runCatching { Json.parseToJsonElement(json.trim()).jsonObject }.getOrNull() }
                ?.forEach { (mid, v) -> merged[mid] = v.jsonPrimitive.content }
        }
        // Removals are applied before additions, so a Message-ID in both ends up kept with its new
        // time.
        remove.forEach { merged.remove(it) }
        add.forEach { (mid, until) -> merged[mid] = DateTimeFormatter.ISO_INSTANT.format(until) }
        // Solo los Message-ID vigentes: las desapariciones externas los retiran del índice
        val live = merged.keys.filter { s.uidSearch("UNDELETED HEADER Message-ID \"" + it.replace("\"", "") + "\"").isNotEmpty() }
        val json = JsonObject(live.associateWith { JsonPrimitive(merged.getValue(it)) }).toString()
        // With no live IDs left, no new index is appended and the old ones are still deleted, so
        // the folder ends up with no index.
        if (live.isNotEmpty()) {
            val msg = "From: 1B Mail <$INDEX_FROM>\r\nTo: 1B Mail <$INDEX_FROM>\r\n" +
                "Subject: $INDEX_SUBJECT\r\n$STATE_HEADER: $STATE_VALUE\r\n" +
                "Date: ${DateTimeFormatter.RFC_1123_DATE_TIME.format(clock.instant().atZone(ZoneOffset.UTC))}\r\n" +
                "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n$json\r\n"
            s.append(folder.serverId, msg.toByteArray(Charsets.UTF_8), listOf("\\Seen"))
            // The folder is selected again after APPEND, before the old index UIDs are flagged and
            // expunged.
            s.select(folder.serverId)
        }
        // Old indexes are deleted only after the new one is appended, so a failure during the
        // append leaves the old index in place.
        if (old.isNotEmpty()) {
            s.store(old, listOf("\\Deleted"), true)
            s.expunge(old)
        }
    }

    private suspend fun folderOf(m: MessageSummary): Folder? =
        store.folder(m.folderId).first()

    /** Mensaje más reciente de cada hilo de la carpeta, sin el mensaje índice. */
    private suspend fun conversationRowsIn(folder: Folder): List<MessageSummary> {
        // Unthreaded query, capped at 2000 rows.
        val query = ConversationQuery(MailboxSelector.InFolder(folder.id), threaded = false)
        return store.conversations(query, 2000).first()
            .map { it.latest }
            .filter { it.folderId == folder.id && !isIndex(it) }
    }

    /**
     * Called under lock; saves the file and then republishes both flows from the same state.
     */
    private fun persist() {
        file.save(state)
        _snoozed.value = publishSnoozed(state, foreign)
        _returned.value = publishReturned(state)
    }

    private fun publishSnoozed(s: SnoozeState, other: List<SnoozedItem>): List<SnoozedItem> {
        val entries = s.entries.map { e ->
            SnoozedItem(
                ConversationId(e.conversation), AccountId(e.account), Instant.ofEpochMilli(e.untilMs),
                Instant.ofEpochMilli(e.snoozedAtMs), e.early, e.subject, e.fromEmail?.let { Address(it, e.fromName) }, emptyList(),
            )
        }
        // Local entries carry empty message ID lists; the combined list is ordered by wake time.
        return (entries + other).sortedBy { it.until }
    }

    private fun publishReturned(s: SnoozeState): List<ReturnedItem> =
        s.returned.map { r ->
            ReturnedItem(
                ConversationId(r.conversation), AccountId(r.account), Instant.ofEpochMilli(r.untilMs),
                Instant.ofEpochMilli(r.returnedAtMs), r.snoozedAtMs?.let { Instant.ofEpochMilli(it) },
                runCatching { ReturnedItem.Reason.valueOf(r.reason) }.getOrDefault(ReturnedItem.Reason.ON_TIME),
            )
        }

    companion object {
        const val FOLDER = "Snoozed"
        const val GMAIL_FOLDER = "1B Snoozed"
        const val SNOOZE_KEYWORD = "\$1BSnooze"
        const val UNTIL_PREFIX = "\$1BUntil_"
        const val STATE_HEADER = "X-1B-State"
        const val STATE_VALUE = "snooze-v1"
        const val INDEX_SUBJECT = "1B Mail snooze index"
        const val INDEX_FROM = "noreply@1bmail.invalid"
        private val KW_FORMAT = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC)

        /**
         * Minute precision in UTC: an instant at 09:30:45 produces a suffix ending in "0930", and
         * the seconds are dropped.
         */
        fun untilKeyword(until: Instant): String = UNTIL_PREFIX + KW_FORMAT.format(until)

        fun parseUntil(keyword: String): Instant? {
            // The prefix is compared without regard to case, to match keywords as the server
            // returns them.
            if (!keyword.startsWith(UNTIL_PREFIX, ignoreCase = true)) return null
            return runCatching {
                // Parsed with the same pattern as UTC; malformed suffixes yield null through
                // runCatching.
                java.time.LocalDateTime.parse(keyword.substring(UNTIL_PREFIX.length), java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmm"))
                    .toInstant(ZoneOffset.UTC)
            }.getOrNull()
        }

        /**
         * The index message is recognised by the fixed sender and the exact subject that
         * writeIndex gives it.
         */
        fun isIndex(m: MessageSummary): Boolean =
            m.from.email.equals(INDEX_FROM, true) && m.subject == INDEX_SUBJECT
    }
}
