package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.FollowUpItem
import com.zaldera.mail.core.api.InboxProSettings
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.ScreenMark
import com.zaldera.mail.core.model.Tray
import java.time.Duration
import java.time.Instant

/**
 * Pure calm-alert helpers.
 *
 * **Force-demote gate** ([allows]): SCREENER demotes held/screened-out mail (checked first), then TRAYS
 * (by tray; when [InboxProSettings.notifyImportantOnly], only `IMPORTANT` may ping).
 */
object CalmAlerts {

    /**
     * `false` = suppress/demote this message's own alert: SCREENER, then TRAYS, when each is both
     * enabled and entitled for [proActive]. The [InboxProSettings] come from [AppSettings.inboxPro]
     * (**notifyImportantOnly**); [proActive] decides whether a feature's effect is allowed.
     * **`null` = no decision** for this message (neither active, or no tray mark) — caller should fall
     * back to its own gates.
     */
    fun allows(m: MessageSummary, s: AppSettings, proActive: (ProFeature) -> Boolean): Boolean? {
        val p = s.inboxPro
        // Screener is checked before trays, so held or screened-out mail stays silent even when
        // its tray is IMPORTANT.
        if (p.screener && proActive(ProFeature.SCREENER) &&
            (m.screen == ScreenMark.HELD || m.screen == ScreenMark.OUT)
        ) {
            return false                                       // gate not allowed → no ping
        }
        if (p.trays && proActive(ProFeature.TRAYS)) {
            val tray = m.tray ?: return null                   // no tray mark → defer to caller
            // With notifyImportantOnly, only IMPORTANT pings; otherwise every tray except UPDATES
            // pings.
            return if (p.notifyImportantOnly) tray == Tray.IMPORTANT else tray != Tray.UPDATES
        }
        return null                                            // both inactive/unentitled → fall back
    }

    /**
     * Surfaces follow-ups that are now due and haven't been notified.
     * Returns the items to notify + the updated notified-keys set (pruned to the current items).
     * The key includes the due epoch, so a changed due time counts as a new reminder. Only items that
     * came due within [stale] notify.
     */
    fun dueFollowUps(
        items: List<FollowUpItem>,
        now: Instant,
        notified: Set<String>,
        stale: Duration = Duration.ofDays(2),
    ): Pair<List<FollowUpItem>, Set<String>> {
        // Keys that no longer match any current item are dropped below, so the notified set never
        // outgrows the item list.
        val live = items.associateBy { keyOf(it) }
        val fresh = items.filter {
            it.isDue(now) && keyOf(it) !in notified &&
                it.due.isAfter(now.minus(stale))          // just came due, not days-overdue
        }
        val kept = (notified.filter { it in live } + fresh.map(::keyOf)).toSet()
        return fresh to kept
    }

    /**
     * Sent id 7, due epoch 1000 gives "7@1000"; moving the due time changes the key.
     */
    fun keyOf(item: FollowUpItem) = "${item.sent.id}@${item.due.epochSecond}"
}
