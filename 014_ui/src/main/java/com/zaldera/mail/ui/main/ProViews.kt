package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.zaldera.mail.core.api.ReturnedItem
import com.zaldera.mail.core.api.ScheduleNotice
import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.core.api.SnoozedItem
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.ui.LocalServices
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

// Shared empty flows, collected when the pro services are not available.
private val EMPTY_SCHEDULED: StateFlow<List<ScheduledItem>> = MutableStateFlow(emptyList())
private val EMPTY_SNOOZED: StateFlow<List<SnoozedItem>> = MutableStateFlow(emptyList())
private val EMPTY_RETURNED: StateFlow<List<ReturnedItem>> = MutableStateFlow(emptyList())
private val EMPTY_NOTICES: StateFlow<List<ScheduleNotice>> = MutableStateFlow(emptyList())

@Composable fun scheduledItems(): List<ScheduledItem> {
  val pro = LocalServices.current.pro
  return (pro?.schedule?.items ?: EMPTY_SCHEDULED).collectAsState().value
}

@Composable fun snoozedItems(): List<SnoozedItem> {
  val pro = LocalServices.current.pro
  return (pro?.snooze?.snoozed ?: EMPTY_SNOOZED).collectAsState().value
}

@Composable fun returnedItems(): List<ReturnedItem> {
  val pro = LocalServices.current.pro
  return (pro?.snooze?.returned ?: EMPTY_RETURNED).collectAsState().value
}

/** Builds a conversation card for a scheduled send from the item or, when linked, the real message. */
suspend fun scheduledRow(services: MailServices, item: ScheduledItem): SpecialRow {
  val real = item.messageId?.let { services.store.message(it).first() }
  // The item's own conversation wins over the linked message's. The "sched:" key gives unlinked
  // items a distinct id.
  val convId = item.conversationId ?: real?.conversationId ?: ConversationId("sched:${item.id}")
  val acct = services.accounts.account(item.accountId)
  // Falls back to an empty address when the account or its default identity is missing.
  val from = acct?.defaultIdentity?.let { Address(it.email, it.name) }
    ?: Address("")
  val latest = MessageSummary(
    id = real?.id ?: MessageId("sched:${item.id}"),
    accountId = item.accountId,
    folderId = real?.folderId ?: FolderId(""),
    conversationId = convId,
    null,
    null,
    from = from,
    to = item.to,
    subject = item.subject,
    preview = item.preview,
    date = item.sendAt,
    hasAttachments = item.hasAttachments,
  )
  val convo = Conversation(
    id = convId,
    accountId = item.accountId,
    subject = item.subject,
    latest = latest,
    participants = listOf(from),
    messageCount = 1,
    unreadCount = 0,
    hasAttachments = item.hasAttachments,
    flagged = false,
    false,
    folderIds = emptySet(),
  )
  // The row is timed at the scheduled send moment.
  return SpecialRow(convo, item.sendAt, scheduled = item)
}

/** Builds a conversation card for a snoozed thread from its locally cached messages (if any). */
suspend fun snoozedRow(services: MailServices, item: SnoozedItem): SpecialRow {
  // Takes one snapshot of the cached messages rather than observing them, so the card won't update
  // if the cache changes later.
  val msgs = services.store.conversationMessages(item.conversationId).first()
  // With no cached messages, the placeholder stands in for the whole thread and is dated at the
  // wake time.
  val latest = msgs.maxByOrNull { it.date }
    ?: MessageSummary(
      id = MessageId("snz:${item.conversationId}"),
      accountId = item.accountId,
      folderId = FolderId(""),
      conversationId = item.conversationId,
      null,
      null,
      from = item.from ?: Address(""),
      to = emptyList(),
      subject = item.subject,
      preview = "",
      date = item.until,
    )
  val convo = Conversation(
    id = item.conversationId,
    accountId = item.accountId,
    subject = latest.subject,
    latest = latest,
    participants = msgs.map { it.from }.distinctBy { it.email }.ifEmpty { listOf(latest.from) },
    messageCount = msgs.size.coerceAtLeast(1),
    unreadCount = msgs.count { !it.flags.seen },
    hasAttachments = msgs.any { it.hasAttachments },
    flagged = msgs.any { it.flags.flagged },
    false,
    folderIds = msgs.map { it.folderId }.toSet(),
  )
  // The row carries the wake time, not the latest message's date.
  return SpecialRow(convo, item.until, snoozed = item)
}
