/*
 * Mirrors message templates stored in a "Templates" IMAP folder of one home account, with a local
 * JSON copy and two state flows for observers. refresh reads every undeleted message in that
 * folder, turns each into a StoredTemplate with decode, and keeps the local use counters by id.
 * save composes a MIME message with marker headers, appends it, then deletes the previous server
 * copy and replaces the cached entry. Every call to update runs under the mutex; update persists
 * the state and republishes the sorted list and the home account. importFromOtherAccounts reads
 * the same folder on the other accounts and copies each new template through save.
 */
package com.zaldera.mail.core.pro

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.Template
import com.zaldera.mail.core.api.TemplateService
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.send.MimeComposer
import com.zaldera.mail.core.sync.ImapGateway
import java.io.File
import java.time.Clock
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * `TemplateService` respaldado por la **carpeta `Templates`** de la cuenta de origen en el servidor.
 *
 * Al guardar marca el mensaje con `X-1B-Template` y `X-1B-Template-Name`; un mensaje sin la
 * marca se trata como plantilla *huérfana*. Mantiene un cache de uids + metadatos en un JSON
 * local (refresh lo reconstruye); `uses`/`lastUsedMs` son telemetría LOCAL.
 *
 * Los cambios de estado van protegidos por un [Mutex].
 */
class ImapTemplateService(
    private val accounts: AccountRepository,
    private val store: MailStore,
    private val gateway: ImapGateway,
    stateFile: File,
    private val clock: Clock = Clock.systemUTC(),
) : TemplateService {

    private val file: JsonFile<TemplatesState> =
        JsonFile(stateFile, TemplatesState.serializer()) { TemplatesState() }
    private val lock = Mutex()
    /**
     * Loaded once at construction; after that it is replaced only through update.
     */
    private var state: TemplatesState = file.load()
    /**
     * Seeded from the loaded file, so collectors see cached templates before any refresh finishes.
     */
    private val list = MutableStateFlow(publish(state))
    private val home = MutableStateFlow(state.home?.let { AccountId(it) })

    override val templates: StateFlow<List<Template>> = list.asStateFlow()
    override val homeAccount: StateFlow<AccountId?> = home.asStateFlow()

    /**
     * The stored home is kept only while the repository still knows that account; otherwise the
     * first account is used, or null when there are none. refresh and save write the chosen
     * account back as home.
     */
    private fun homeId(): AccountId? = state.home?.let { AccountId(it) }?.takeIf { accounts.account(it) != null }
        ?: accounts.accounts.value.firstOrNull()?.id

    override suspend fun setHomeAccount(id: AccountId) {
        lock.withLock { update(state.copy(home = id.value)) }
        // Runs outside the lock so the new home's folder is read right after the switch.
        refresh()
    }

    override suspend fun refresh() {
        val acc = homeId() ?: return
        try {
            val folder = existingFolder(acc) ?: run {
                // With no templates folder on the server, the cache is emptied for this account
                // instead of keeping stale entries.
                lock.withLock { update(state.copy(home = acc.value, items = emptyList())) }
                return
            }
            // Section "" fetches the whole message for each uid; uids whose fetch returns no
            // section are dropped.
            val read = gateway.onWork(acc) { s ->
                s.select(folder.serverId, readOnly = true)
                s.uidSearch("UNDELETED").mapNotNull { uid ->
                    s.fetchSections(uid, listOf("")).values.firstOrNull()?.let { uid to it }
                }
            }
            lock.withLock {
                // uses and lastUsedMs exist only locally, so they are copied from the old entry
                // with the same id; entries no longer on the server disappear.
                val byId = state.items.associateBy { it.id }
                val decoded = read.mapNotNull { (uid, raw) ->
                    decode(raw, uid, folder.serverId, acc)?.let { t ->
                        byId[t.id]?.let { old -> t.copy(uses = old.uses, lastUsedMs = old.lastUsedMs) } ?: t
                    }
                }
                update(state.copy(home = acc.value, items = decoded))
            }
        } catch (e: Exception) {
            // Any other failure is swallowed and the previous state stays; cancellation is
            // rethrown so the coroutine still stops.
            if (e is CancellationException) throw e
        }
    }

    override suspend fun save(template: Template): Template {
        val acc = homeId() ?: throw MailException(MailError.NotFound(null, "no hay cuentas"))
        val account = accounts.account(acc) ?: throw MailException(MailError.NotFound(acc, "cuenta"))
        val identity = account.defaultIdentity
        // created is true when namedFolder had to supply the folder, and it must then exist on the
        // server before the append.
        val (folder, created) = templatesFolder(acc)
        if (created) gateway.createOnServer(folder)

        val mid = "tpl-${UUID.randomUUID()}@${identity.email.substringAfter('@', "localhost")}"
        val now = clock.instant()
        val markers = buildList {
            // "1" = hubo asunto; "1; subject=none" = se guardó sin asunto.
            add("X-1B-Template" to if (template.subject == null) "1; subject=none" else "1")
            add("X-1B-Template-Name" to ProMime.encodeHeader(template.name))
            template.accountId?.let { add("X-1B-Template-Account" to it.value) }
        }
        // Without a subject the name is used as the subject, and the "subject=none" marker lets
        // decode restore null.
        val draft = Draft(
            accountId = acc,
            identityId = identity.id,
            subject = template.subject ?: template.name,
            bodyHtml = template.bodyHtml,
        )
        val composed = MimeComposer.compose(
            draft = draft, identity = identity, attachments = emptyList(),
            now = now, fixedMessageId = mid, extraHeaders = markers,
        )
        // An empty id never matches, so imported templates (sent with id "") are always added,
        // never replace one.
        val prev = state.items.firstOrNull { it.id == template.id && template.id.isNotEmpty() }
        val newUid = gateway.onWork(acc, retry = false) { s ->
            s.append(folder.serverId, composed.bytesForCopy, listOf("\\Seen"), Date.from(now))
        }?.map?.values?.firstOrNull()

        // The old server copy is removed only after the new one is appended, so a failed append
        // leaves the old message in place.
        prev?.folder?.let { pf -> prev.uid?.let { pu -> deleteOnServer(acc, pf, pu) } }

        val stored = StoredTemplate(
            id = mid, name = template.name, subject = template.subject, bodyHtml = template.bodyHtml,
            accountId = template.accountId?.value, uses = prev?.uses ?: 0,
            lastUsedMs = prev?.lastUsedMs, updatedMs = now.toEpochMilli(),
            uid = newUid, folder = folder.serverId,
        )
        lock.withLock {
            // The entry under the old id is replaced by one under mid, so a template's id changes
            // on every save while its counters carry over.
            update(state.copy(home = acc.value, items = state.items.filter { it.id != template.id } + stored))
        }
        // Sin UID devuelto por el APPEND: se vuelve a leer la carpeta.
        if (newUid == null) refresh()
        return stored.toModel()
    }

    override suspend fun delete(id: String) {
        val acc = homeId() ?: return
        val found = state.items.firstOrNull { it.id == id } ?: return
        // Removed locally first; entries without a known uid or folder are never deleted on the
        // server.
        lock.withLock { update(state.copy(items = state.items.filter { it.id != id })) }
        val uid = found.uid ?: return
        val folder = found.folder ?: return
        deleteOnServer(acc, folder, uid)
    }

    override suspend fun markUsed(id: String) {
        lock.withLock {
            update(state.copy(items = state.items.map {
                // An unknown id changes nothing, but the state is still saved and republished.
                if (it.id == id) it.copy(uses = it.uses + 1, lastUsedMs = clock.millis()) else it
            }))
        }
    }

    override suspend fun importFromOtherAccounts(): Int {
        val home = homeId() ?: return 0
        refresh()
        // Duplicate key is the lower-cased name plus the body's hashCode, so "Saludo" and "saludo"
        // with the same body count once; it also catches repeats between the other accounts.
        val seenKeys = state.items.map { it.name.lowercase() to it.bodyHtml.hashCode() }.toMutableSet()
        var copied = 0
        for (other in accounts.accounts.value.filter { it.id != home }) {
            val folder = existingFolder(other.id) ?: continue
            // A failure on one account yields an empty list and the loop moves on to the next.
            val items = runCatching {
                gateway.onWork(other.id) { s ->
                    s.select(folder.serverId, readOnly = true)
                    s.uidSearch("UNDELETED").mapNotNull { uid ->
                        s.fetchSections(uid, listOf("")).values.firstOrNull()?.let { uid to it }
                    }
                }
            }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            for ((uid, raw) in items) {
                val t = decode(raw, uid, folder.serverId, other.id) ?: continue
                if (!seenKeys.add(t.name.lowercase() to t.bodyHtml.hashCode())) continue
                // The empty id makes save create a fresh entry in the home folder, and accountId
                // is cleared for the copy.
                save(t.toModel().copy(id = "", accountId = null))
                copied++
            }
        }
        return copied
    }

    /**
     * Matches the display name or the last segment after '/' or '.', ignoring case, so
     * "INBOX.Templates" and "Archive/templates" both count.
     */
    private suspend fun existingFolder(accountId: AccountId): Folder? =
        store.folders(accountId).first().firstOrNull { f ->
            f.name.equals(FOLDER, ignoreCase = true) ||
                f.serverId.substringAfterLast('/').substringAfterLast('.').equals(FOLDER, ignoreCase = true)
        }

    private suspend fun templatesFolder(accountId: AccountId): Pair<Folder, Boolean> {
        existingFolder(accountId)?.let { return it to false }
        return gateway.namedFolder(accountId, listOf(FOLDER))
    }

    private suspend fun deleteOnServer(accountId: AccountId, folder: String, uid: Long) {
        // Failures are ignored, so save and delete finish even when the server copy remains.
        runCatching {
            gateway.onControl(accountId) { s ->
                s.select(folder)
                s.store(listOf(uid), listOf("\\Deleted"), add = true)
                // The message is flagged \Deleted and only that uid is expunged.
                s.expunge(listOf(uid))
            }
        }
    }

    /**
     * update is the only writer of state: it saves the file, then pushes the new list and home.
     */
    private fun update(s: TemplatesState) {
        state = s
        file.save(s)
        list.value = publish(s)
        home.value = s.home?.let { AccountId(it) }
    }

    /**
     * Most used first, then most recently updated, then name; two templates with 3 uses sort by
     * updated, newest first.
     */
    private fun publish(s: TemplatesState): List<Template> =
        s.items.map { it.toModel() }.sortedWith(
            compareByDescending<Template> { it.uses }.thenByDescending { it.updated }.thenBy { it.name }
        )

    companion object {
        const val FOLDER = "Templates"

        /**
         * Decodifica el BODY[] de **un** mensaje de plantilla. El asunto sale del header
         * `Subject`; `subject=none` ⇒ asunto `null`; sin `X-1B-Template-Name` el nombre es el
         * asunto. Sin marca `X-1B-Template` la plantilla es huérfana. [uid]/[folder] para
         * borrado remoto.
         */
        internal fun decode(raw: ByteArray, uid: Long?, folder: String?, from: AccountId?): StoredTemplate? {
            val mime = ProMime.parse(raw) ?: return null
            val markerRaw = ProMime.header(mime, "X-1B-Template")
            val stored = mime.subject?.takeIf { it.isNotBlank() } // asunto canónico
            // The name falls back to the non-blank subject; with neither, the message is skipped.
            val name = ProMime.header(mime, "X-1B-Template-Name") ?: stored ?: return null
            // Clave: Message-ID; si falta, cuenta + carpeta + uid.
            val id = mime.messageId?.trim('<', '>', ' ')?.takeUnless { it.isEmpty() }
                ?: "uid-${from?.value}-$folder-$uid"
            // Only the marker written for an empty subject turns the stored subject back into
            // null.
            val subject = if (markerRaw?.contains("subject=none") == true) null else stored
            return StoredTemplate(
                id = id,
                name = name,
                subject = subject,
                bodyHtml = ProMime.bodyHtml(mime),
                accountId = ProMime.header(mime, "X-1B-Template-Account"),
                attachments = ProMime.attachmentNames(mime),
                updatedMs = mime.sentDate?.time,
                uid = uid,
                folder = folder,
                orphan = markerRaw == null,
            )
        }
    }
}
