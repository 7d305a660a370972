package com.zaldera.mail.core.send

import com.fsck.k9.mail.Flag
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.OutboxItem
import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.sync.ImapGateway
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import java.time.Instant

/** Keeps drafts, the outbox and scheduled sends, and marks reply/forward sources over IMAP. */
class ImapMailSender(
    private val store: MailStore,
    private val writer: MailStoreWriter,
    private val gateway: ImapGateway,
) : MailSender {

    /** Drafts with their queue state. */
    private val drafts = MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())
    private val outboxFlow = MutableStateFlow<List<OutboxItem>>(emptyList())
    override val outbox: StateFlow<List<OutboxItem>> = outboxFlow

    /** Scheduled-send queue. */
    private val scheduledFlow = MutableStateFlow<List<LocalScheduled>>(emptyList())

    // Sent items kept in the outbox view while no queued draft carries the same id.
    private val sentRecently = java.util.concurrent.ConcurrentHashMap<DraftId, OutboxItem>()

    /** Rebuilds the scheduled list and the outbox. A draft enters the outbox view when it has an
     *  `outbox` record and is not scheduled — scheduled drafts appear only once they start sending. */
    private fun publishOutbox() {
        // A missing sendAtMs sorts as 0, which puts it ahead of every timed entry.
        scheduledFlow.value = drafts.value.values
            .filter { it.outbox?.scheduled == true }
            .sortedBy { it.outbox!!.sendAtMs ?: 0L }
            .map { d ->
                val ob = d.outbox!!
                LocalScheduled(
                    draftId = DraftId(d.id),
                    draft = d.toDraft(),
                    sendAtInstant = Instant.ofEpochMilli(ob.sendAtMs ?: 0L),
                    wallClockZone = ob.zoneId(),
                    state = when {
                        // The late flag overrides every stored state, including "sending" and
                        // "failed".
                        ob.late -> ScheduledItem.State.LATE_ASK
                        ob.state == "sending" -> ScheduledItem.State.SENDING
                        ob.state == "failed" -> ScheduledItem.State.FAILED
                        else -> ScheduledItem.State.WAITING
                    },
                    sourceMessageId = MessageId(d.localMessageId),
                    error = ob.error?.split('|', limit = 3)?.getOrNull(2),
                    seenAtScheduleRisk = d.serverUid != null,
                )
            }

        // A scheduled draft shows here only while its state is "sending", so it can appear in both
        // lists at once.
        val items = drafts.value.values
            .filter { (it.outbox != null && (!it.outbox.scheduled || it.outbox.state == "sending")) }
            .sortedBy { it.outbox!!.sendAtMs ?: 0L }
            .map { d ->
                val ob = d.outbox!!
                val state = when (ob.state) {
                    "failed" -> decodeError(ob.error, AccountId(d.accountId))
                    "sent" -> OutboxItem.State.Sent
                    "sending" -> OutboxItem.State.Sending
                    else -> OutboxItem.State.Queued
                }
                OutboxItem(DraftId(d.id), d.subject, state, ob.sendAtMs?.let { Instant.ofEpochMilli(it) })
            }
        // Recently sent items are appended unless a queued draft has the same id, and then the
        // queued entry wins.
        outboxFlow.value = items + sentRecently.values.filter { s -> items.none { it.draftId == s.draftId } }
    }

    /** Stores an error as `R|Kind|detail` (retryable) or `F|Kind|detail` (final). */
    private fun encodeError(e: MailError, retry: Boolean): String =
        "${if (retry) "R" else "F"}|${e::class.simpleName}|$e"

    /** Reads back a string written by [encodeError]; a missing value counts as a retryable network error. */
    private fun decodeError(s: String?, acc: AccountId): OutboxItem.State {
        // limit = 3 keeps any '|' inside the detail, so "F|Server|a|b" gives detail "a|b". A null
        // string reads as a retryable network error with an empty detail.
        val parts = s?.split('|', limit = 3) ?: listOf("R", "Network", "")
        val retry = parts[0] == "R"
        val detail = parts.getOrElse(2) { "" }
        // Kinds must match the class simpleName written by encodeError, and any other name decodes
        // as Unknown.
        val err = when (parts.getOrNull(1)) {
            "Server" -> MailError.Server(acc, detail, !retry)
            "Network" -> MailError.Network(acc, detail)
            "Authentication" -> MailError.Authentication(acc, detail)
            "Quota" -> MailError.Quota(acc, detail)
            else -> MailError.Unknown(acc, detail)
        }
        // Retryability comes only from the "R"/"F" prefix, and a Server error's final flag is its
        // inverse.
        return OutboxItem.State.Failed(err, retry)
    }

    /** Marks the reply/forward source as answered or forwarded — local store + IMAP flag.
     *  Best-effort: a source that isn't synced is skipped, and server failures are swallowed. */
    private suspend fun markSource(source: MessageId, mode: ComposeMode) {
        val msg = store.message(source).first() ?: return
        val isForwarded = mode == ComposeMode.FORWARD
        // Modes other than reply, reply-all and forward leave the source untouched, both locally
        // and on the server.
        if (mode != ComposeMode.REPLY && mode != ComposeMode.REPLY_ALL && !isForwarded) return

        // Local store refresh.
        writer.updateMessages(listOf(source)) {
            // A forward sets only forwarded, and a reply sets only answered.
            if (isForwarded) it.copy(forwarded = true) else it.copy(answered = true)
        }

        // Server write — `\Answered` or `$Forwarded`.
        val uid = msg.uid ?: return
        // If the folder is not found, the local flag stays set but no server write happens.
        val folder = store.folder(msg.folderId).first() ?: return
        try {
            gateway.onControl(msg.accountId) { session ->
                val id = session.openFolder(folder.name)
                session.setFlags(
                    folder = id,
                    uids = listOf(uid),
                    flags = setOf(if (isForwarded) Flag.FORWARDED else Flag.ANSWERED),
                )
            }
        } catch (e: Exception) {
            // Ignored: the message itself was already sent.
        }
    }
}
