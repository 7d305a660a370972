/*
 * Keeps drafts in an in-memory state flow that callers observe by id. It mirrors each draft into
 * the local store's Drafts folder so it appears in message lists, and it uploads drafts to the
 * server after edits stop. Scheduling an upload replaces any pending upload job for the same
 * draft. Uploads of one draft run one at a time under a per-draft mutex and are not cancelled once
 * they start running.
 */
package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.Completeness
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.Flags
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.LabelRef
import com.zaldera.mail.core.model.MailBody
import com.zaldera.mail.core.model.MailLabel
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.core.sync.MessageMapping
import java.time.Clock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ImapMailSender(
    private val accounts: AccountRepository,
    private val store: MailStore,
    private val writer: MailStoreWriter,
    private val gateway: ImapGateway,
    private val clock: Clock,
    private val scope: CoroutineScope,
) : MailSender {
    /**
     * Every draft held by this sender, keyed by id. draft() maps each emission to a single entry,
     * so it emits null while that id is absent.
     */
    private val drafts = MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())
    private val lock = Mutex()
    /**
     * The pending debounced upload job for each draft, if there is one.
     */
    private val uploadJobs = ConcurrentHashMap<DraftId, Job>()
    private val uploadLocks = ConcurrentHashMap<DraftId, Mutex>()

    override fun draft(id: DraftId): Flow<Draft?> =
        drafts.map { current -> current[id]?.draft }

    /**
     * If the account is unknown or the Drafts folder lookup throws, this returns without writing
     * anything.
     */
    private suspend fun showLocally(d: Draft) {
        val acc = accounts.account(d.accountId) ?: return
        val (draftsFolder, _) = try {
            gateway.roleFolder(acc.id, FolderRole.DRAFTS)
        } catch (e: Exception) {
            return
        }
        // Falls back to the account's default identity when the draft's identity id matches none
        // of the account's identities.
        val identity = acc.identities.firstOrNull { it.id == d.identityId } ?: acc.defaultIdentity
        // The draft must already have an id here, because a null id throws.
        val id = MessageId(localId(d.id!!))
        // Reusing the conversation id and uid of an existing local copy makes a re-save replace
        // that message instead of starting a new conversation.
        val existing = store.message(id).first()
        val from = Address(identity.email, identity.name)
        // Treats missing quoted HTML as empty, so the body is the draft HTML alone.
        val body = d.bodyHtml + (d.quotedHtml ?: "")
        val date = d.savedAt ?: clock.instant()
        val summary = MessageSummary(
            id = id, accountId = acc.id, folderId = draftsFolder.id,
            conversationId = existing?.conversationId ?: ConversationId("${acc.id}:c:$id"),
            uid = existing?.uid, gmThreadId = null, from = from, to = d.to, cc = d.cc,
            subject = d.subject, preview = MessageMapping.previewFrom(null, body),
            date = date, flags = Flags(seen = true, draft = true), hasAttachments = d.attachments.isNotEmpty(),
        )
        val threading = ThreadingHeaders(
            messageId = null, inReplyTo = d.inReplyTo, references = d.references, subject = d.subject,
            date = summary.date, participants = listOf(from) + d.to + d.cc,
            FolderRole.DRAFTS,
        )
        // All four writes share one transaction, so the summary, thread, body and label refs are
        // stored together.
        writer.transaction {
            upsertMessages(listOf(summary), Completeness.HEADERS)
            upsertThread(summary, threading)
            upsertBody(MailBody(id, bodyHtml = body, plain = null))
            upsertRefs(listOf(
                LabelRef(id, MailLabel.INBOX, false), LabelRef(id, MailLabel.STARRED, false),
                LabelRef(id, MailLabel.IMPORTANT, false),
            ))
        }
    }

    /** Coalesce edits and upload the draft only after the user stops editing for a short interval. */
    private fun scheduleUpload(id: DraftId, immediately: Boolean = false) {
        // Take two edits one second apart, with a delay longer than one second. The second call
        // cancels the first job, so only one upload runs, and its delay counts from the second
        // edit.
        uploadJobs.remove(id)?.cancel()
        uploadJobs[id] = scope.launch {
            if (!immediately) delay(QUIET_UPLOAD_DELAY_MS)
            uploadDraft(id)
            // The two-argument remove only deletes this job's own entry, so a newer job scheduled
            // meanwhile stays in the map.
            uploadJobs.remove(id, coroutineContext.job)
        }
    }

    private suspend fun uploadDraft(id: DraftId) {
        // Serialize uploads of the same draft, and let each one finish even if the caller is cancelled.
        uploadLocks.getOrPut(id) { Mutex() }.withLock {
            withContext(NonCancellable) { uploadDraftNow(id) }
        }
    }

}
