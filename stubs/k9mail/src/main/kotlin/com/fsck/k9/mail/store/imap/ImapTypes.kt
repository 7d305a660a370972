// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail.store.imap

import java.util.Date
import net.thunderbird.core.common.exception.MessagingException

/** The server answered NO or BAD. */
class NegativeImapResponseException(message: String?, cause: Throwable? = null) : MessagingException(message, cause)

/** The mailbox a SELECT/EXAMINE opened. [uidNext] is -1 when the server did not say. */
data class MailboxInfo(
    val name: String,
    val readOnly: Boolean,
    val uidValidity: Long,
    val uidNext: Long,
    val highestModSeq: Long?,
    val exists: Int,
    /** `\*` in here means the mailbox takes new keywords. */
    val permanentFlags: Set<String>,
    /** QRESYNC: flags changed since the known modseq. */
    val changed: List<FlagChange> = emptyList(),
    /** QRESYNC: UIDs expunged since the known modseq. */
    val vanished: Collection<Long> = emptyList(),
)

data class FlagChange(val uid: Long, val flags: Set<String>)

/** One LIST line; [attributes] are lower-case, `\subscribed` added from LSUB. */
data class ListEntry(
    val name: String,
    val delimiter: String?,
    val attributes: Set<String>,
    val selectable: Boolean,
)

/** STATUS of a mailbox; equal values mean nothing changed in between. */
data class StatusInfo(
    val messages: Int,
    val uidNext: Long,
    val uidValidity: Long,
    val unseen: Int,
    val highestModSeq: Long?,
)

/** Source UID → UID in the destination (COPYUID/APPENDUID); an APPEND maps 0 to the new UID. */
data class UidMapping(val map: Map<Long, Long>)

enum class IdleOutcome { CHANGED, TIMEOUT, INTERRUPTED }

/** The header fields and metadata of one message from a header FETCH. */
data class FetchedHeader(
    val uid: Long,
    val headerBytes: ByteArray?,
    val internalDate: Date?,
    val flags: Set<String>,
    val size: Long,
    val structure: MimePartInfo?,
    val preview: String?,
    val gmailLabels: List<String>,
    val gmailThreadId: Long?,
    val gmailMessageId: Long?,
)

/** One node of a BODYSTRUCTURE; [partId] is the IMAP section number ("" for a top-level multipart). */
data class MimePartInfo(
    val partId: String,
    val mimeType: String,
    val encoding: String,
    val charset: String?,
    val disposition: String?,
    val fileName: String?,
    val contentId: String?,
    val size: Long,
    val children: List<MimePartInfo> = emptyList(),
) {
    val isMultipart: Boolean get() = mimeType.startsWith("multipart/")

    /** This part and all below it, depth first. */
    fun walk(): Sequence<MimePartInfo> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }
}
