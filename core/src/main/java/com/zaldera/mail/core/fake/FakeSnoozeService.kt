/*
 * An in-memory snooze service over FakeMailStore. Snoozing moves a conversation's inbox messages
 * into a per-account "Snoozed" folder and records a SnoozedItem. Unsnoozing moves them back unread
 * and records a ReturnedItem. Both lists are exposed as StateFlows, and the snoozed list stays
 * sorted by wake time. The origin map links the two steps by remembering each conversation's inbox
 * folder. Unless seed is false, construction blocks the calling thread to seed sample data, with
 * back choosing between returned items and pending snoozes.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.ReturnedItem
import com.zaldera.mail.core.api.SnoozeService
import com.zaldera.mail.core.api.SnoozedItem
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FakeSnoozeService(
    private val store: FakeMailStore,
    private val accounts: AccountRepository,
    private val clock: Clock,
    english: Boolean,
    back: Boolean,
    seed: Boolean = true,
) : SnoozeService {
    private val zone = clock.zone
    /**
     * Fixed at construction, so at() offsets stay relative to the creation day.
     */
    private val today = clock.instant().atZone(zone).toLocalDate()
    private val snoozedList = MutableStateFlow<List<SnoozedItem>>(emptyList())
    private val returnedList = MutableStateFlow<List<ReturnedItem>>(emptyList())
    override val snoozed: StateFlow<List<SnoozedItem>> = snoozedList.asStateFlow()
    override val returned: StateFlow<List<ReturnedItem>> = returnedList.asStateFlow()
    private val origin = mutableMapOf<ConversationId, FolderId>()
    init { if (seed) runBlocking {
        if (back) {
            snoozeNow(ConversationId("own:elena"), at(20, "09:00"), at(-1, "10:00"))
            // These conversations appear already returned: their tabbed messages become unread,
            // and the wake instant is today 08:00 for ON_TIME and two days ahead for NEW_REPLY.
            listOf(ConversationId("own:gestoria") to ReturnedItem.Reason.ON_TIME,
                   ConversationId("personal:vecinos") to ReturnedItem.Reason.NEW_REPLY).forEach { (c, r) ->
                val ids = store.state.value.messages.values.filter { it.conversationId == c && it.tab != null }.map { it.id }
                store.updateMessages(ids) { it.copy(flags = it.flags.copy(seen = false)) }
                // The account id is the conversation id's prefix before the colon, e.g.
                // "own:gestoria" gives "own".
                returnedList.update { it + ReturnedItem(c, AccountId(c.value.substringBefore(':')),
                    if (r == ReturnedItem.Reason.ON_TIME) at(0, "08:00") else at(2, "08:00"),
                    at(0, "08:00"), at(-2, "10:00"), r) }
            }
        } else {
            // Skipped when FakeCalm.seeded() returns true.
            if (!FakeCalm.seeded()) snoozeNow(ConversationId("own:gestoria"), at(2, "08:00"), at(-1, "10:00"))
            snoozeNow(ConversationId("personal:vecinos"), at(11, "18:00"), at(-1, "10:00"))
            snoozeNow(ConversationId("own:elena"), at(20, "09:00"), at(-1, "10:00"))
        }
    } }
    /**
     * Example: at(-1, "10:00") is yesterday at 10:00 in the clock's zone.
     */
    private fun at(days: Long, hhmm: String) =
        ZonedDateTime.of(today.plusDays(days), java.time.LocalTime.parse(hhmm), zone).toInstant()

    /**
     * Matches by name, so any folder of this account named "Snoozed" is reused. Otherwise it
     * creates one with id "<account>:snoozed" and appends it to the account's folder list.
     */
    private suspend fun snoozedFolder(acc: AccountId): Folder {
        val existing = store.state.value.folders.values.firstOrNull { it.accountId == acc && it.name == "Snoozed" }
        if (existing != null) return existing
        val f = Folder(FolderId("${acc.value}:snoozed"), acc, "Snoozed", "Snoozed",
            FolderRole.REGULAR, null, 0, 0, false, false, 99)
        store.replaceFolders(acc, store.state.value.folders.values.filter { it.accountId == acc } + f)
        return f
    }

    private suspend fun snoozeNow(c: ConversationId, until: Instant, since: Instant, earlyOnReply: Boolean = true) {
        val msgs = store.state.value.messages.values.filter { it.conversationId == c }
        // Only messages in an INBOX-role folder move. If there are none, for instance because the
        // conversation is already snoozed, nothing changes.
        val inbox = msgs.filter { store.state.value.folders[it.folderId]?.role == FolderRole.INBOX }
        if (inbox.isEmpty()) return
        val acc = inbox.first().accountId
        val f = snoozedFolder(acc)
        // Account and return folder come from the first inbox message, and an earlier origin is
        // overwritten.
        origin[c] = inbox.first().folderId
        store.updateMessages(inbox.map { it.id }) { it.copy(folderId = f.id, tab = null) }
        // The subject and sender shown come from the newest message in the whole conversation, not
        // only its inbox messages.
        val latest = msgs.maxBy { it.date }
        // Replaces any earlier entry for the conversation, so each conversation appears at most
        // once.
        snoozedList.update { cur ->
            (cur.filter { it.conversationId != c } +
                SnoozedItem(c, acc, until, since, earlyOnReply, latest.subject, latest.from, inbox.map { it.id }))
                .sortedBy { it.until }
        }
    }

    override suspend fun snooze(conversationId: ConversationId, until: Instant, earlyOnReply: Boolean) {
        snoozeNow(conversationId, until, clock.instant(), earlyOnReply)
        // Clears a returned entry even when snoozeNow moved nothing.
        returnedList.update { it.filter { r -> r.conversationId != conversationId } }
    }
    override suspend fun unsnooze(conversationId: ConversationId) {
        val it = snoozedList.value.firstOrNull { it.conversationId == conversationId } ?: return
        // Without a recorded origin, it falls back to the account's first INBOX folder, and
        // first() throws if there is none.
        val inbox = origin[conversationId] ?: store.state.value.folders.values
            .first { f -> f.accountId == it.accountId && f.role == FolderRole.INBOX }.id
        // Messages come back unread in the FOCUSED tab.
        store.updateMessages(it.messageIds) { m -> m.copy(folderId = inbox, flags = m.flags.copy(seen = false), tab = com.zaldera.mail.core.model.InboxTab.FOCUSED) }
        snoozedList.update { s -> s.filter { x -> x.conversationId != conversationId } }
        // The return time is now, and the reason is always ON_TIME.
        returnedList.update { r -> r + ReturnedItem(conversationId, it.accountId, it.until, clock.instant(),
            it.snoozedAt, ReturnedItem.Reason.ON_TIME) }
    }
    override suspend fun wakeDue(): Int = 0
    override fun dismissReturned(conversationId: ConversationId) {
        returnedList.update { it.filter { r -> r.conversationId != conversationId } }
    }
}
