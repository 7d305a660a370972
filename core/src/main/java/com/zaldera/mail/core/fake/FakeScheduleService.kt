/*
 * An in-memory scheduling service that only keeps lists and sends nothing. On construction it
 * builds three canned scheduled drafts. When `seed` is set, it writes each one into the store's
 * Drafts folder for its account and lists it as a waiting item. When `late` is set, it also raises
 * two catch-up notices. Later actions only rewrite the two `StateFlow` lists. Items stay ordered
 * by `sendAt`, and notices are matched to items by the shared string id.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.ScheduleNotice
import com.zaldera.mail.core.api.ScheduleService
import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.Attachment
import com.zaldera.mail.core.model.AttachmentId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.Flags
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory [ScheduleService] for the design mock. It fills in a few scheduled drafts in Spanish or
 * English and, optionally, the catch-up notices for missed sends.
 *
 * Relative times are anchored to [clock]'s calendar date in its zone, so a seed set "in two days"
 * is always two days after the day the service was created.
 */
class FakeScheduleService(
    private val store: FakeMailStore,
    private val clock: Clock,
    english: Boolean,
    /** Raise the catch-up notices for the missed sends. */
    late: Boolean,
    /** Persist and list the canned scheduled drafts. */
    seed: Boolean = true,
) : ScheduleService {

    private val zone: ZoneId = clock.zone
    /**
     * Computed once, so every seed time is fixed at construction. With a clock reading 23:30 on
     * some day, `today` is that day, and `onDays(2, "08:00")` is 08:00 two calendar days later in
     * `zone`.
     */
    private val today: LocalDate = clock.instant().atZone(zone).toLocalDate()
    private val isEn: Boolean = english

    /**
     * Backing flows are private, and callers see only the read-only views below. Every change goes
     * through `update` or a direct assignment in `init`.
     */
    private val _items = MutableStateFlow<List<ScheduledItem>>(emptyList())
    private val _notices = MutableStateFlow<List<ScheduleNotice>>(emptyList())
    override val items: StateFlow<List<ScheduledItem>> = _items.asStateFlow()
    override val notices: StateFlow<List<ScheduleNotice>> = _notices.asStateFlow()

    init {
        // Built even when `seed` is false, because the late notices below read `seeds[2]` for a
        // subject in the chosen language.
        val seeds = buildList {
            add(
                Seed(
                    id = "s1", acc = "work",
                    to = listOf(
                        Address("j.whitfield@whitfieldhale.co.uk", "James Whitfield"),
                        Address("sophie.marsh@northgate-freight.co.uk", "Sophie Marsh"),
                    ),
                    subject = loc(
                        "Re: Licitación del Puerto — versión final para firmar",
                        "Re: Southmere Port tender — final version for signature",
                    ),
                    html = loc(
                        "<p>Buenos días a los dos:</p><p>Aquí va la versión final para " +
                            "firmar.</p><p>Hablamos a las 10:00.</p>",
                        "<p>Morning both,</p><p>Here is the final version for signature: " +
                            "table 7 now shows 4 crane shifts in peak season, section 6.1 " +
                            "references our ISO 14001 certification, and the south access plan " +
                            "is the current one.</p><p>Talk at 10:00.</p>",
                    ),
                    at = onDays(2, "08:00"),
                    att = "Technical_proposal_FINAL.docx",
                    conv = ConversationId("work:lic"),
                ),
            )
            // The subject and body are the same in both languages, so `loc` is not used here.
            add(
                Seed(
                    id = "s2", acc = "own",
                    to = listOf(Address("lucy@thecornerloaf.co.uk", "Lucy Fenwick")),
                    subject = "Re: Website quote for the bakery",
                    html = "<p>Hi Lucy, happy to answer your questions about maintenance — here " +
                        "are the details.</p>",
                    at = onDays(2, "09:30"),
                    att = null,
                    conv = ConversationId("own:lucia"),
                ),
            )
            add(
                Seed(
                    id = "s3", acc = "personal",
                    to = listOf(Address("margaret.clarke.h@gmail.com", "Margaret Clarke")),
                    subject = loc("¡Feliz cumpleaños, mamá!", "Happy birthday, Mum!"),
                    html = loc(
                        "<p>Que pases un día estupendo. ¡Nos vemos el domingo!</p>",
                        "<p>Have a wonderful day — see you on Sunday!</p>",
                    ),
                    at = onDays(5, "07:00"),
                    att = null,
                    conv = null,
                ),
            )
        }

        if (seed) {
            // Persist each seed as a draft row in the matching account's Drafts folder, then list it.
            val me = Address("emma.clarke@northgate-freight.co.uk", loc("Elena Ruiz", "Emma Clarke"))
            // `runBlocking` makes the constructor wait until every row and body is stored. Items
            // are published only after their draft rows exist.
            runBlocking { seeds.forEach { addRow(it, me) } }
            // Seed order is already ascending by `sendAt` (two days at 08:00, two days at 09:30,
            // five days at 07:00), so no sort is needed. The list stays ordered until an action
            // re-sorts it.
            _items.value = seeds.map { it.toItem() }
        }

        if (late) {
            // Ids `s1` and `s3` match seed ids, so `sendNow`, `cancel` and `dismissNotice` on
            // those ids also clear these notices. Both notices fall on today. The second carries
            // an actual send time 46 minutes after its planned 07:00.
            _notices.value = listOf(
                ScheduleNotice("s1", ScheduleNotice.Kind.LATE_ASK, loc("Re: Licitación del Puerto", "Re: Southmere Port tender"), onDays(0, "08:00"), null),
                ScheduleNotice("s3", ScheduleNotice.Kind.SENT_LATE, seeds[2].subject, onDays(0, "07:00"), onDays(0, "07:46")),
            )
        }
    }

    /** The instant at `HH:mm` [days] days after today, in [zone]. */
    private fun onDays(days: Long, time: String): Instant =
        ZonedDateTime.of(today.plusDays(days), LocalTime.parse(time), zone).toInstant()

    /**
     * Picks the English text when `english` was passed as true, and the Spanish text otherwise.
     */
    private fun loc(es: String, en: String): String = if (isEn) en else es

    private data class Seed(
        val id: String,
        val acc: String,
        val to: List<Address>,
        val subject: String,
        val html: String,
        val at: Instant,
        val att: String?,
        val conv: ConversationId?,
    )

    /**
     * The message and conversation ids built here use the same patterns as `addRow`, so a listed
     * item points at its stored draft row. For the preview, `"<p>Hi</p><p>there</p>"` becomes `"
     * Hi  there "`, then `" Hi there "`, then `"Hi there"`. The prefix `"Re: "` is dropped only
     * when the seed has a conversation, so `s3` gets a null reply subject.
     */
    private fun Seed.toItem(): ScheduledItem = ScheduledItem(
        id = id,
        accountId = AccountId(acc),
        draftId = DraftId(id),
        subject = subject,
        to = to,
        preview = html.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim(),
        sendAt = at,
        zone = zone,
        local = true,
        deviceName = "EMMA-PC",
        state = ScheduledItem.State.WAITING,
        hasAttachments = att != null,
        messageId = MessageId("$acc:drafts:$id"),
        conversationId = ConversationId("$acc:sched-$id"),
        inReplyToSubject = if (conv != null) subject.removePrefix("Re: ") else null,
    )

    /** Upsert one seeded draft into [store]'s Drafts folder, together with its body. */
    private suspend fun addRow(s: Seed, me: Address) {
        /**
         * Reads one snapshot of the store's folders. If the account has no Drafts folder, nothing
         * is stored, but `init` still lists the item.
         */
        val draftsFolder = store.state.value.folders.values
            .firstOrNull { it.accountId == AccountId(s.acc) && it.role == FolderRole.DRAFTS } ?: return
        val msgId = "${s.acc}:drafts:${s.id}"
        /**
         * Yields either no attachment or exactly one. With `msgId` `"work:drafts:s1"`, the single
         * attachment gets part `"2"` and id `"work:drafts:s1#2"`.
         */
        val att = listOfNotNull(s.att).mapIndexed { i, name ->
            Attachment(
                id = AttachmentId("$msgId#${i + 2}"), messageId = MessageId(msgId), partId = "${i + 2}",
                fileName = name, mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                size = 2_831_155L,
            )
        }
        /**
         * The sender keeps the display name of `me` but takes a per-account address. `"work"`
         * keeps the address of `me`, `"own"` and every other account each get a fixed one.
         */
        val summary = MessageSummary(
            id = MessageId(msgId),
            accountId = AccountId(s.acc),
            folderId = draftsFolder.id,
            conversationId = ConversationId("${s.acc}:sched-${s.id}"),
            uid = null,
            headerMessageId = "${s.id}@fake.1bmail.invalid",
            from = me.copy(
                email = when (s.acc) {
                    "work" -> me.email
                    "own" -> "hello@emmaclarke.co.uk"
                    else -> "emma.clarke.m@gmail.com"
                },
            ),
            to = s.to, subject = s.subject,
            preview = s.html.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim(),
            date = s.at,
            flags = Flags(seen = true, draft = true),
            hasAttachments = att.isNotEmpty(),
        )
        /**
         * The threading headers carry no reply chain, so the row threads only by its own header id
         * and subject. Participants are the sender followed by the recipients.
         */
        store.upsertMessages(
            listOf(
                MessageRecord(
                    summary = summary,
                    threading = ThreadingHeaders(
                        headerMessageId = summary.headerMessageId, inReplyTo = null, references = emptyList(),
                        subject = s.subject, date = s.at, participants = listOf(me) + s.to,
                        folderRole = FolderRole.DRAFTS,
                    ),
                ),
            ),
        )
        /**
         * Runs after the upsert. The stored body appends a signature paragraph, while both
         * previews were taken from the bare seed HTML without it.
         */
        store.putBody(
            MessageBody(
                messageId = MessageId(msgId),
                html = s.html + "<p style=\"color:#888\">Emma Clarke<br>Operations Manager · Northgate Freight</p>",
                plain = null, attachments = att,
            ),
        )
    }

    // — Actions —

    override suspend fun schedule(draft: Draft, at: Instant, zone: ZoneId): ScheduledItem {
        // The id comes from `System.nanoTime()`, prefixed with `"s"`. The returned item carries no
        // message or conversation id, and no row is written to the store.
        val id = "s" + System.nanoTime()
        // Cc recipients are appended to the To list. Here the preview only strips tags and trims,
        // without collapsing inner whitespace.
        val item = ScheduledItem(
            id = id,
            accountId = draft.accountId,
            draftId = draft.id,
            subject = draft.subject,
            to = draft.to + draft.cc,
            preview = draft.bodyHtml.replace(Regex("<[^>]+>"), " ").trim(),
            sendAt = at,
            zone = zone,
            local = true,
            deviceName = "EMMA-PC",
            state = ScheduledItem.State.WAITING,
            hasAttachments = draft.attachments.isNotEmpty(),
        )
        // `sortedBy` is stable, so an item with the same `sendAt` as an existing one lands after
        // it.
        _items.update { (it + item).sortedBy { scheduled -> scheduled.sendAt } }
        return item
    }

    /**
     * Removes the item and any notice with that id. An unknown id leaves both lists unchanged.
     */
    override suspend fun sendNow(id: String) {
        _items.update { list -> list.filterNot { it.id == id } }
        _notices.update { list -> list.filterNot { it.id == id } }
    }

    /**
     * Only the matching item gets the new time, and its state goes back to `WAITING`. The whole
     * list is then re-sorted. An unknown id just re-sorts the list as it is.
     */
    override suspend fun reschedule(id: String, at: Instant) {
        _items.update { list ->
            list.map { if (it.id == id) it.copy(sendAt = at, state = ScheduledItem.State.WAITING) else it }
                .sortedBy { it.sendAt }
        }
    }

    /**
     * Clears both lists the same way `sendNow` does, then always returns null.
     */
    override suspend fun cancel(id: String): Draft? {
        _items.update { list -> list.filterNot { it.id == id } }
        _notices.update { list -> list.filterNot { it.id == id } }
        return null
    }

    /**
     * Touches only notices, so the matching scheduled item stays listed.
     */
    override fun dismissNotice(id: String) {
        _notices.update { list -> list.filterNot { it.id == id } }
    }

    /**
     * Does nothing, because the flows are only changed by the calls above.
     */
    override suspend fun refresh() = Unit
}
