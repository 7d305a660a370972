package com.zaldera.mail.core.send

import com.fsck.k9.mail.store.imap.ImapSession
import com.fsck.k9.mail.store.imap.UidMapping
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.sync.MailErrors
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Date

class ImapMailSender(private val clock: Clock) : MailSender {
    private fun appendDraft(
        folder: Folder,
        s: ImapSession,
        outbox: OutboxState?,
        composed: ComposedMessage,
    ): UidMapping {
        val base = listOf("\\Draft", "\\Seen")
        if (outbox == null) return s.append(folder.serverId, composed.bytesForCopy, base, Date.from(clock.instant()))
        return try {
            s.append(folder.serverId, composed.bytesForCopy, base + "\$1BScheduled", Date.from(clock.instant()))
        } catch (e: Exception) {
            // A failed append stores nothing, so the retry without the scheduled keyword cannot
            // leave a duplicate draft.
            if (MailErrors.isConnectionProblem(e)) throw e // connection problems propagate
            // Any other refusal: append again without the scheduled keyword.
            s.append(folder.serverId, composed.bytesForCopy, base, Date.from(clock.instant()))
        }
    }
    /**
     * Messages from other folders are returned unchanged.
     */
    private fun withUid(folder: Folder, newUid: Long?, message: MessageSummary): MessageSummary =
        if (message.folderId == folder.id) message.copy(uid = newUid) else message

    private fun removeFromServer(folder: Folder, uid: Long, s: ImapSession) {
        s.select(folder.serverId)
        // Expunge removes only messages already carrying \Deleted, so the flag must be stored
        // first.
        s.store(listOf(uid), listOf("\\Deleted"), add = true)
        s.expunge(listOf(uid))
    }

    private fun rescheduleDraft(at: Instant, d: StoredDraft): StoredDraft = d.copy(
        scheduled = true,
        outbox = d.outbox?.copy(state = "scheduled", scheduledAt = at.toEpochMilli(), lastError = null, hidden = false, pinned = false),
    )

    private fun sendScheduledNowDraft(d: StoredDraft): StoredDraft = d.copy(
        outbox = d.outbox?.copy(state = "scheduled", lastError = null, hidden = true, pinned = false),
    )

    private fun sendDelayedNowDraft(now: Long, d: StoredDraft): StoredDraft = d.copy(
        outbox = d.outbox?.takeIf { it.state == "queued" }?.copy(scheduledAt = now)
            ?: d.outbox,
    )

    private fun markLate(d: StoredDraft): StoredDraft = d.copy(outbox = d.outbox?.copy(state = "late", pinned = true))

    private fun markSending(d: StoredDraft): StoredDraft = d.copy(outbox = d.outbox?.copy(state = "sending", lastError = null))

    private fun markFailed(e: MailError, retry: Boolean, d: StoredDraft): StoredDraft = d.copy(
        outbox = d.outbox?.copy(
            state = if (retry && d.outbox.scheduled) "scheduled" else "failed",
            attempts = d.outbox.attempts + 1,
            lastError = encodeError(e, retry),
        ),
    )

    private fun attachRaw(composed: ComposedMessage, d: StoredDraft): StoredDraft = d.copy(
        delivered = true,
        rawMessage = composed.bytesForCopy.toString(Charsets.ISO_8859_1),
    )

    private fun appendSent(sent: Folder, copy: ByteArray, s: ImapSession): UidMapping =
        s.append(sent.serverId, copy, listOf("\\Seen"))

    private fun markSavedToSent(d: StoredDraft): StoredDraft = d.copy(savedToSent = true)

    private fun markSent(d: StoredDraft): StoredDraft = d.copy(outbox = d.outbox?.copy(state = "sent"))

    private fun searchByMessageId(folder: Folder, mid: String, s: ImapSession): List<Long> {
        s.select(folder.serverId)
        // Double quotes are stripped so the id cannot close the quoted search string early, and
        // UNDELETED skips copies waiting for expunge.
        return s.uidSearch("HEADER Message-ID \"${mid.replace("\"", "")}\" UNDELETED")
    }

    /** Local copy of the source with its forwarded or answered flag set. */
    private fun withSourceFlag(forward: Boolean, message: MessageSummary): MessageSummary = message.copy(
        flags = if (forward) message.flags.copy(forwarded = true) else message.flags.copy(answered = true),
    )

    /** The marker flag for a source being forwarded ($Forwarded) vs. replied (\Answered). */
    private fun flagSource(folder: Folder, uid: Long, forward: Boolean, s: ImapSession) {
        val currentState = s.selected
        // A read-only selection cannot take a STORE, so the folder is selected again even when its
        // name matches.
        if (currentState?.name == folder.serverId && !currentState.readOnly) {
            // Folder already open: refresh it when the uid may be newer than the session knows.
            if (currentState.uidNext <= 0 || uid >= currentState.uidNext) s.noop()
        } else {
            s.select(folder.serverId)
        }
        s.store(listOf(uid), listOf(if (forward) "\$Forwarded" else "\\Answered"), add = true)
    }

    companion object {
        val UNDO_WINDOW_MAX: Duration = Duration.ofSeconds(30)

        /**
         * Emails are compared case-insensitively and the first occurrence wins.
         */
        private fun dedupe(list: List<Address>): List<Address> =
            list.distinctBy { it.email.lowercase() }
        /** Local key for a draft id. */
        fun localId(id: String): String = "draft:$id"

        /**
         * Adds `prefix` to the trimmed subject unless its lower-case form already starts with
         * one of `known`.
         */
        internal fun prefixed(subject: String, prefix: String, known: List<String>): String {
            val s = subject.trim()
            // Entries in `known` must be lower case, since they are matched against the lowercased
            // subject. With prefix "Re: " and known ["re:"], "RE: Hi" stays as is and "Hi" becomes
            // "Re: Hi".
            val alreadyPrefixed = known.any { s.lowercase().startsWith(it) }
            return if (alreadyPrefixed) s else "$prefix$s"
        }

        /** HTML-escapes &, <, > and double quotes. */
        internal fun escape(s: String): String = s
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }
}
