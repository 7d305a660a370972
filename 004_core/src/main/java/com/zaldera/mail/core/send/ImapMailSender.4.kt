package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import java.nio.file.Path
import java.time.Clock
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImapMailSender(
    /** The local mail store that drafts are shown in and removed from. */
    private val writer: MailStoreWriter,
    private val clock: Clock,
    /** Quote-header strings + locale/zone for [quoteHeader]. */
    private val currentLabels: () -> QuoteLabels,
    /** On-disk persistence directory. */
    storeDir: Path?,
) : MailSender {

    /** The current draft set, keyed by id. */
    private val drafts = MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())
    private val repo: DraftFiles = DraftFiles(storeDir)
    private val lock = Mutex()
    private val uploadJobs = ConcurrentHashMap<DraftId, Job>()
    private val loaded = CompletableDeferred<Unit>()

    /**
     * Render the quote header (`From / Sent / To / Cc / Subject`) above quoted (reply/forward) HTML,
     * with locally-formatted labels + date.
     * Built from [buildList] so only the rows the message actually has (e.g. To/CC) are emitted.
     */
    private fun quoteHeader(m: MessageSummary): String {
        val l = currentLabels()
        val fmt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.SHORT).withLocale(l.locale).withZone(l.zone)
        val rows = buildList {
            add(l.from to m.from.toString())
            add(l.sent to fmt.format(m.date))
            if (m.to.isNotEmpty()) add(l.to to m.to.joinToString(", "))
            if (m.cc.isNotEmpty()) add(l.cc to m.cc.joinToString(", "))
            add(l.subject to m.subject)
        }
        return "<hr style=\"border:none;border-top:1px solid #ccc\"><p>" + rows.joinToString("<br>") { (k, v) -> "<b>$k:</b> $v" } + "</p>"
    }

    /**
     * Wrap the signature HTML (or `""` when there is none) for appending to the compose body.
     */
    private fun signature(html: String?): String =
        if (html != null) "<p></p><div class=\"1b-signature\">-- <br>$html</div>" else ""

    override suspend fun saveDraft(draft: Draft): Draft {
        loaded.await()
        // A draft without an id gets a fresh one.
        val id = draft.id ?: DraftId("d-${UUID.randomUUID()}")
        val now = clock.instant()
        val d = draft.copy(id = id, updatedAt = now)
        lock.withLock {
            val prev = drafts.value[id]
            val next = StoredDraft.of(d, prev)
            drafts.update { it + (id to next) }
            withContext(Dispatchers.IO) { repo.save(next) }
        }
        showLocally(d)
        scheduleUpload(id)
        return d
    }

    override suspend fun deleteDraft(id: DraftId) {
        loaded.await()
        val removed = lock.withLock {
            val r = drafts.value[id] ?: return@withLock null
            drafts.update { it - id }
            withContext(Dispatchers.IO) { repo.delete(id.raw) }
            r
        } ?: return
        uploadJobs.remove(id)?.cancel()
        writer.removeMessages(listOf(MessageId(removed.localMessageId)))
        removeServerCopy(removed)
        publishOutbox()
    }
}
