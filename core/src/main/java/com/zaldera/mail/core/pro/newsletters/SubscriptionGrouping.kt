package com.zaldera.mail.core.pro.newsletters

import com.zaldera.mail.core.api.ListMessage
import com.zaldera.mail.core.api.Subscription
import com.zaldera.mail.core.api.SubscriptionStatus
import com.zaldera.mail.core.model.AccountId
import java.time.Instant

/** Groups stored list mail into [Subscription]s, one per account and list (or sender without a list). */
object SubscriptionGrouping {

    /** The subscription a message belongs to: its account plus its List-Id, or its sender when it names no list. */
    fun key(accountId: AccountId, listId: String?, fromEmail: String): String =
        listId?.takeIf { it.isNotBlank() }?.let { "${accountId.value}|list:${it.lowercase()}" }
            ?: "${accountId.value}|from:${fromEmail.lowercase()}"

    /**
     * One [Subscription] per key, newest first. Counts cover [Subscription.WINDOW] before [now];
     * the unsubscribe method comes from the newest message with a `List-Unsubscribe` link. A sender
     * marked unsubscribed whose mail still arrives after [Subscription.GRACE] is STILL_SENDING.
     */
    fun group(all: List<ListMessage>, states: Map<String, SubscriptionState>, now: Instant): List<Subscription> {
        val since = now.minus(Subscription.WINDOW)
        return all.groupBy { key(it.accountId, it.listId, it.fromEmail) }.map { (k, msgs) ->
            val latest = msgs.maxBy { it.date }
            val recent = msgs.filter { !it.date.isBefore(since) }
            val withLink = msgs.filter { !it.listUnsubscribe.isNullOrBlank() }.maxByOrNull { it.date }
            val unsub = ListUnsubscribe.parse(withLink?.listUnsubscribe)
            val state = states[k]
            val statusAt = state?.statusAt?.let { Instant.ofEpochMilli(it) }
            val status = when {
                state?.status == SubscriptionStatus.UNSUBSCRIBED && statusAt != null &&
                    msgs.any { it.date.isAfter(statusAt.plus(Subscription.GRACE)) } -> SubscriptionStatus.STILL_SENDING
                else -> state?.status ?: SubscriptionStatus.ACTIVE
            }
            Subscription(
                key = k,
                accountId = latest.accountId,
                listId = latest.listId,
                display = latest.fromName?.takeIf { it.isNotBlank() } ?: latest.fromEmail,
                fromAddress = latest.fromEmail,
                firstSeen = msgs.minOf { it.date },
                lastSeen = latest.date,
                count90d = recent.size,
                seen90d = recent.count { it.seen },
                totalMessages = msgs.size,
                method = ListHeaders.method(unsub, withLink?.oneClick ?: false),
                website = unsub.website ?: state?.fallbackUrl,
                mailto = unsub.mailto.firstOrNull(),
                status = status,
                statusAt = statusAt,
                kept = state?.kept ?: false,
            )
        }.sortedByDescending { it.lastSeen }
    }

    /** Senders still sending after unsubscribing, whose mail the user asked to send to Spam and that aren't kept or junked yet. */
    fun dueForJunk(subs: List<Subscription>, states: Map<String, SubscriptionState>): List<Subscription> =
        subs.filter { s ->
            val state = states[s.key]
            s.status == SubscriptionStatus.STILL_SENDING && state != null && state.remember && !state.junked && !s.kept
        }
}
