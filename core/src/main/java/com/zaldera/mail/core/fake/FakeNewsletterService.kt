/*
 * Keeps an in-memory list of sender subscriptions and changes their statuses in response to
 * unsubscribe, keep and website actions, without touching any real mailbox. The list is built once
 * from a fixed table, with dates set relative to the injected clock at construction time, and is
 * published through a state flow. Every change replaces the whole list with an updated copy
 * through update, so collectors always see complete snapshots. The mail-moving, deleting and
 * sorting calls only return counts and fixed operation ids.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.BulkUnsubscribeResult
import com.zaldera.mail.core.api.NewsletterService
import com.zaldera.mail.core.api.Subscription
import com.zaldera.mail.core.api.SubscriptionStatus
import com.zaldera.mail.core.api.UnsubscribeMethod
import com.zaldera.mail.core.api.UnsubscribeOutcome
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.OperationId
import java.time.Clock
import java.time.Duration
import java.time.LocalTime
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

private typealias M = UnsubscribeMethod

/** Demo newsletter manager. Sender statistics are fixed; [unsubscribe]
 * gives a per-sender outcome (one-click / email / web page / no
 * link) and updates the subscription status. */
class FakeNewsletterService(private val clock: Clock) : NewsletterService {

    /**
     * One table entry: count feeds count90d, seen feeds seen90d, daysAgo and at (an HH:mm time for
     * LocalTime.parse) give lastSeen, and older is added to count to give totalMessages.
     */
    private data class Row(
        val name: String, val email: String, val acc: String, val count: Int,
        val seen: Int, val daysAgo: Int, val at: String, val how: M,
        val kept: Boolean = false, val unsub: Boolean = false, val older: Int = 0,
    )

    /**
     * Table order becomes list order; rows with unsub set start as UNSUBSCRIBED and rows with kept
     * set start as kept.
     */
    private val rows = listOf(
        Row("The Design Letter","hello@thedesignletter.co.uk","personal",13,8,0,"08:01",M.ONE_CLICK,older=14),
        Row("Fresh Market","offers@freshmarket-example.co.uk","personal",66,2,0,"07:12",M.ONE_CLICK,older=3),
        Row("Marlow Books","news@marlowbooks.co.uk","own",17,7,2,"18:30",M.EMAIL,older=9),
        Row("Cityline Rail","deals@cityline-example.co.uk","personal",54,0,1,"09:40",M.ONE_CLICK),
        Row("Harbour Logistics Weekly","newsletter@harbourlogweekly.example","work",12,9,5,"07:00",M.WEBSITE,kept=true,older=20),
        Row("Kettle & Co Homeware","hello@kettleandco-example.co.uk","personal",45,1,1,"16:05",M.EMAIL),
        Row("Chamber of Commerce","events@chamber-example.org.uk","work",9,3,5,"12:00",M.WEBSITE,older=6),
        Row("Alder Bank","alerts@alderbank.co.uk","personal",6,6,1,"12:10",M.NONE,kept=true,older=18),
        Row("Sunny Days Travel","promo@sunnydays-example.com","personal",36,0,3,"10:15",M.ONE_CLICK),
        Row("Northwind Outdoors","news@northwind-example.co.uk","personal",6,0,4,"09:00",M.ONE_CLICK),
        Row("Bramble & Thistle Garden Centre","hello@bramblethistle-example.co.uk","own",6,0,6,"08:30",M.EMAIL),
        Row("PixelPress Weekly","digest@pixelpress-example.com","work",6,0,7,"06:00",M.ONE_CLICK),
        Row("Orchard Lane Deli","offers@orchardlane-example.co.uk","personal",15,1,3,"11:20",M.ONE_CLICK),
        Row("Tideway Energy","updates@tideway-example.co.uk","own",3,2,12,"10:00",M.WEBSITE),
        Row("City Library Events","events@citylibrary-example.org.uk","personal",3,1,9,"14:00",M.EMAIL),
        Row("StreamBox","hello@streambox-example.com","personal",18,1,2,"20:10",M.ONE_CLICK),
        Row("Greenleaf Grocers","deals@greenleaf-example.co.uk","personal",24,1,1,"07:45",M.ONE_CLICK),
        Row("Inkwell Books","news@inkwellbooks-example.co.uk","own",3,1,16,"09:10",M.EMAIL),
        Row("Runwell Club","team@runwell-example.co.uk","personal",8,4,4,"19:00",M.EMAIL),
        Row("Harbourside Theatre","boxoffice@harbourside-example.co.uk","personal",3,2,11,"13:00",M.ONE_CLICK),
        Row("SoundWave Audio","promo@soundwave-example.com","personal",18,0,2,"15:30",M.ONE_CLICK),
        Row("Coastline Ferries","news@coastline-example.co.uk","personal",3,1,20,"08:00",M.WEBSITE),
        Row("Brightside Insurance","offers@brightside-example.co.uk","own",6,0,8,"10:30",M.EMAIL),
        Row("Maple Street Café","hello@maplestreet-example.co.uk","personal",3,3,13,"09:00",M.EMAIL,kept=true),
        Row("Pinewood School PTA","pta@pinewood-example.sch.uk","personal",6,5,6,"17:00",M.NONE,kept=true),
        Row("Westfield Rotary","secretary@westfield-rotary-example.org.uk","own",3,2,15,"18:00",M.EMAIL),
        Row("The Allotment Society","news@allotments-example.org.uk","own",3,1,22,"08:00",M.WEBSITE),
        Row("Riverside Cinema","listings@riverside-example.co.uk","personal",6,3,4,"12:00",M.ONE_CLICK),
        Row("Weekend Recipes","cook@weekendrecipes-example.com","personal",6,2,5,"06:30",M.ONE_CLICK),
        // already unsubscribed
        Row("QuickCart","deals@quickcart-example.com","personal",1,0,40,"10:00",M.ONE_CLICK,unsub=true),
        Row("Daily Deals Hub","hello@dailydealshub-example.com","personal",1,0,45,"10:00",M.ONE_CLICK,unsub=true),
        Row("TravelNest","offers@travelnest-example.com","own",1,0,50,"10:00",M.EMAIL,unsub=true),
        Row("FitBox","team@fitbox-example.co.uk","personal",1,0,52,"10:00",M.ONE_CLICK,unsub=true),
        Row("Homely Interiors","news@homely-example.co.uk","personal",1,0,60,"10:00",M.EMAIL,unsub=true),
    )

    private val subs = MutableStateFlow(rows.map { r ->
        val d = ZonedDateTime.now(clock).toLocalDate().minusDays(r.daysAgo.toLong())
        val at = d.atTime(LocalTime.parse(r.at)).atZone(clock.zone).toInstant()
        // The domain after '@' builds the links: ONE_CLICK and WEBSITE senders get an https
        // unsubscribe page, EMAIL senders get a mailto address, and NONE senders get neither.
        val dom = r.email.substringAfter('@')
        Subscription(
            key = "${r.acc}|from:${r.email}",
            accountId = AccountId(r.acc),
            listId = null,
            display = r.name, fromAddress = r.email,
            firstSeen = at.minus(Duration.ofDays(200)), lastSeen = at,
            count90d = r.count, seen90d = r.seen, totalMessages = r.count + r.older,
            method = r.how,
            website = if (r.how == M.WEBSITE || r.how == M.ONE_CLICK) "https://www.$dom/unsubscribe" else null,
            mailto = if (r.how == M.EMAIL) "mailto:unsubscribe@$dom?subject=unsubscribe" else null,
            status = if (r.unsub) SubscriptionStatus.UNSUBSCRIBED else SubscriptionStatus.ACTIVE,
            statusAt = if (r.unsub) at.minus(Duration.ofDays(3)) else null,
            kept = r.kept,
        )
    })
    private val scanningFlow = MutableStateFlow(false)
    /**
     * Holds key and message-count pairs from the most recent unsubscribe that moved mail; undo
     * resets it.
     */
    private var moved: List<Pair<String, Int>> = emptyList()

    override val subscriptions: StateFlow<List<Subscription>> = subs.asStateFlow()
    override val scanning: StateFlow<Boolean> = scanningFlow.asStateFlow()
    /**
     * Does nothing, so the list keeps its constructed contents and scanning stays at its initial
     * false.
     */
    override suspend fun refresh() {}

    override suspend fun unsubscribe(keys: List<String>, moveMail: Boolean, junkIfStillSending: Boolean): BulkUnsubscribeResult {
        // One instant is used as statusAt for the whole batch.
        val now = clock.instant()
        // Keys that match no subscription are skipped, and a repeated key yields one outcome,
        // because the filter runs over the list rather than over keys; outcomes follow list order.
        val chosen = subs.value.filter { it.key in keys }
        val outcomes = chosen.map { s ->
            when {
                // The branch order sets priority: a NONE sender gives NO_LINK even if another
                // branch would match.
                s.method == M.NONE -> UnsubscribeOutcome(s.key, s.display, UnsubscribeOutcome.Result.NO_LINK)
                // Cityline Rail is always sent to its website.
                s.method == M.WEBSITE || s.display == "Cityline Rail" ->
                    UnsubscribeOutcome(s.key, s.display, UnsubscribeOutcome.Result.NEEDS_WEBSITE, website = s.website)
                // Reached only by senders that are neither NONE, WEBSITE nor Cityline Rail, so a
                // ONE_CLICK sender falls to the else branch.
                s.method == M.EMAIL -> UnsubscribeOutcome(s.key, s.display, UnsubscribeOutcome.Result.DONE_EMAIL)
                else -> UnsubscribeOutcome(s.key, s.display, UnsubscribeOutcome.Result.DONE_ONE_CLICK)
            }
        }
        // Indexes outcomes by key so the update below can find each subscription's result in one
        // lookup.
        val doneKeys = outcomes.associateBy { it.key }
        subs.update { list ->
            list.map { s ->
                val o = doneKeys[s.key] ?: return@map s
                // Outcomes with done set become UNSUBSCRIBED, NEEDS_WEBSITE outcomes become
                // FINISH_ON_WEBSITE until websiteOpened is called, and any other outcome leaves
                // the subscription unchanged.
                when {
                    o.done -> s.copy(status = SubscriptionStatus.UNSUBSCRIBED, statusAt = now)
                    o.result == UnsubscribeOutcome.Result.NEEDS_WEBSITE -> s.copy(status = SubscriptionStatus.FINISH_ON_WEBSITE, statusAt = now)
                    else -> s
                }
            }
        }
        // Counts every chosen sender whatever its outcome, e.g. The Design Letter (27) plus Marlow
        // Books (17 + 9 = 26) gives 53.
        val moving = if (moveMail) chosen.sumOf { it.totalMessages } else 0
        if (moveMail) moved = chosen.map { it.key to it.totalMessages }
        // A single fixed operation id is returned only when mail was moved, so an empty list tells
        // the caller there is nothing to undo.
        return BulkUnsubscribeResult(outcomes, moving, if (moveMail) listOf(OperationId("fake-news-move")) else emptyList())
    }

    override suspend fun websiteOpened(key: String) {
        // Marks the matching subscription UNSUBSCRIBED with the current instant whatever its
        // previous status; an unknown key changes nothing.
        subs.update { list -> list.map { if (it.key == key) it.copy(status = SubscriptionStatus.UNSUBSCRIBED, statusAt = clock.instant()) else it } }
    }

    override suspend fun setKept(keys: List<String>, kept: Boolean) {
        // Only the kept flag changes; status and counts stay as they were.
        subs.update { list -> list.map { if (it.key in keys) it.copy(kept = kept) else it } }
    }

    /**
     * Reports a third of each 90-day count using integer division, e.g. Fresh Market 66 gives 22
     * and a count of 3 gives 1, without changing any state.
     */
    override suspend fun alwaysToOther(keys: List<String>): Int =
        subs.value.filter { it.key in keys }.sumOf { it.count90d / 3 }

    /**
     * Returns the total message count of the matched senders with a fixed id; the subscriptions
     * and their counts stay in the list unchanged.
     */
    override suspend fun deleteMail(keys: List<String>): Pair<Int, List<OperationId>> {
        val chosen = subs.value.filter { it.key in keys }
        return chosen.sumOf { it.totalMessages } to listOf(OperationId("fake-news-delete"))
    }

    /**
     * The ids are not inspected; any call clears the recorded moves but leaves subscription
     * statuses as they are.
     */
    override suspend fun undo(ids: List<OperationId>) { moved = emptyList() }
}
