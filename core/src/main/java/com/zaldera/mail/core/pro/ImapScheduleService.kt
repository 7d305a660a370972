/*
 * Presents scheduled sends as one list sorted by send time, merging the sends held by the local
 * sender with scheduled drafts found on IMAP servers. A collector launched at construction
 * rebuilds the list whenever the local holds change. The refresh method scans the Drafts folder of
 * each enabled account, keeps messages written by other devices that have a parseable send time,
 * and stores them before rebuilding. Schedule, send, reschedule, cancel and notice calls go to the
 * sender, and only schedule rebuilds the list and waits for its own entry.
 */
package com.zaldera.mail.core.pro

import com.fsck.k9.mail.Message
import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.ScheduleNotice
import com.zaldera.mail.core.api.ScheduleService
import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.send.ImapMailSender
import com.zaldera.mail.core.send.LocalScheduled
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.core.sync.MessageMapping
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The IMAP-backed scheduler.
 *
 * `items` merges the sends held by the local scheduler with the ones [refresh] finds
 * on the server: messages in Drafts carrying an `X-1B-Send-At` header that were
 * written by another device.
 */
class ImapScheduleService(
    private val sender: ImapMailSender,
    private val accounts: AccountRepository,
    private val store: MailStore,
    private val writer: MailStoreWriter,
    private val gateway: ImapGateway,
    private val device: DeviceIdentity,
    scope: CoroutineScope,
) : ScheduleService {

    /**
     * Holds the items from the last refresh and is replaced whole each time, never appended to.
     */
    private val remote = MutableStateFlow<List<ScheduledItem>>(emptyList())
    /**
     * This is the only list ever published; items exposes it read-only.
     */
    private val merged = MutableStateFlow<List<ScheduledItem>>(emptyList())

    override val items: StateFlow<List<ScheduledItem>> = merged
    override val notices: StateFlow<List<ScheduleNotice>> = sender.notices

    init {
        // Recompute whenever the local holds change.
        scope.launch { sender.scheduled.collect { recompute() } }
    }

    /**
     * Local items come first, then remote ones whose id matches no local draft id, and all are
     * sorted by sendAt. For example, a local send at 10:00 and a remote one at 09:00 list the
     * remote one first, and on equal times the stable sort keeps local before remote.
     */
    private fun recompute() {
        val local = sender.scheduled.value
        val mine = local.map { it.toItem() }
        // Drafts with a null id add nothing to the exclusion set.
        val ids = local.mapNotNull { it.draft.id?.value }.toSet()
        val foreign = remote.value.filterNot { it.id in ids }
        merged.value = (mine + foreign).sortedBy { it.sendAt }
    }

    override suspend fun schedule(draft: Draft, at: Instant, zone: ZoneId): ScheduledItem {
        val id = sender.schedule(draft, at, zone)
        recompute()
        // Suspends until the sender's scheduled flow holds an entry with the returned id, then
        // converts that entry; if it never appears, the call keeps waiting.
        return sender.scheduled.first { list -> list.any { it.draftId == id } }
            .first { it.draftId == id }
            .toItem()
    }

    override suspend fun sendNow(id: String) {
        sender.sendScheduledNow(DraftId(id))
    }

    override suspend fun reschedule(id: String, at: Instant) {
        sender.reschedule(DraftId(id), at)
    }

    override suspend fun cancel(id: String): Draft? = sender.unschedule(DraftId(id))

    override fun dismissNotice(id: String) = sender.dismissNotice(id)

    /**
     * Any failure in an account's IMAP work skips only that account, while cancellation is
     * rethrown so the calling coroutine still stops.
     */
    override suspend fun refresh() {
        val found = buildList {
            for (account in accounts.accounts.value.filter { it.enabled }) {
                // A drafts folder is required to scan; accounts with none contribute nothing.
                val drafts = store.folders(account.id).first()
                    .firstOrNull { it.role == FolderRole.DRAFTS } ?: continue
                val headers = runCatching {
                    gateway.onWork(account.id) { session ->
                        session.select(drafts.serverId, true)
                        // Finds undeleted messages in Drafts that carry the send-at header.
                        val uids = session.uidSearch("UNDELETED HEADER X-1B-Send-At \"\"")
                        // Skips the fetch when nothing matched, so no empty UID set is sent.
                        if (uids.isEmpty()) emptyList()
                        else session.fetchHeaders(
                            ImapSession.uidSets(uids).joinToString(","),
                            listOf(
                                "MESSAGE-ID", "SUBJECT", "TO", "CC", "DATE",
                                ImapMailSender.SEND_AT.uppercase(), ImapMailSender.SEND_BY.uppercase(),
                            ),
                            true,
                            false,
                        )
                    }
                }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: continue
                // Maps server UIDs to local message ids; if this fails, the map is empty and the
                // items lose only their preview and local links.
                val idsByUid = runCatching { writer.messageIdsByUid(drafts.id) }.getOrDefault(emptyMap())
                for (fetched in headers) {
                    // Entries without header bytes, or whose headers can't be parsed, are dropped.
                    val header = fetched.headerBytes ?: continue
                    val message = MessageMapping.parseHeaders(header) ?: continue
                    val byDevice = DeviceIdentity.parseHeader(ProMime.header(message, ImapMailSender.SEND_BY))
                    // Copies written by this device are skipped because the local scheduler
                    // already holds them.
                    if (byDevice?.first == device.id) continue // this device's own copy: already held locally
                    val sendAt = ProMime.header(message, ImapMailSender.SEND_AT) ?: continue
                    // A missing or unparseable send time drops the message instead of failing the
                    // scan.
                    val at = runCatching {
                        OffsetDateTime.parse(sendAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                    }.getOrNull() ?: continue
                    // The Message-ID "<abc@host>" becomes "abc@host", giving the id
                    // "remote:acct:abc@host"; a message without one at uid 42 gets "uid-42".
                    val remoteId = message.messageId?.trim('<', '>', ' ') ?: "uid-${fetched.uid}"
                    val local = idsByUid[fetched.uid]?.let { store.message(it).first() }
                    // Zone comes from the header's offset, so +02:00 yields a fixed-offset zone,
                    // not a region.
                    add(ScheduledItem(
                        id = "remote:${account.id}:$remoteId",
                        accountId = account.id,
                        draftId = null,
                        subject = message.subject.orEmpty(),
                        to = (message.getRecipients(Message.RecipientType.TO) +
                            message.getRecipients(Message.RecipientType.CC))
                            .map { Address(it.address ?: "", it.personal) },
                        preview = local?.preview.orEmpty(),
                        sendAt = at.toInstant(),
                        zone = runCatching { ZoneId.of(at.offset.id) }.getOrDefault(ZoneId.systemDefault()),
                        local = false,
                        deviceName = byDevice?.second,
                        state = ScheduledItem.State.WAITING,
                        hasAttachments = MessageMapping.hasAttachments(fetched.structure),
                        messageId = local?.id,
                        conversationId = local?.conversationId,
                    ))
                }
            }
        }
        // Because the whole list is replaced, an account that failed this round loses its earlier
        // remote items.
        remote.value = found
        recompute()
    }

    /**
     * Converts a local hold, taking the preview from the draft's HTML body and the device name
     * from this device.
     */
    private fun LocalScheduled.toItem() = ScheduledItem(
        id = draftId.value,
        accountId = draft.accountId,
        draftId = draftId,
        subject = draft.subject,
        to = draft.to + draft.cc,
        preview = MessageMapping.previewFrom(null, draft.bodyHtml),
        sendAt = sendAt,
        zone = zone,
        local = true, // we hold this one
        deviceName = device.name,
        state = state,
        hasAttachments = draft.attachments.isNotEmpty(),
        messageId = localMessageId,
        conversationId = null,
        lastError = error,
    )

    /** How many sends are still waiting or awaiting a decision on a late send. */
    fun waitingCount(): Int = items.value.count {
        // Counts over the merged list, so remote items, which are always WAITING, are included.
        it.state == ScheduledItem.State.WAITING || it.state == ScheduledItem.State.LATE_ASK
    }
}
