package com.zaldera.mail.ui.calm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.FollowUpItem
import com.zaldera.mail.core.api.FollowUpPlan
import com.zaldera.mail.core.api.FollowUpService
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.compose.ComposeState
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.RowChip
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2d_days
import com.zaldera.mail.ui.resources.pf2d_no_reply_chip
import com.zaldera.mail.ui.resources.pf2d_week
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.WeakHashMap
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * "No-reply reminders" helpers (PRO):
 *
 * - [FollowUps.planOf] — the per-compose plan, finalized on send via [FollowUps.afterSend].
 * - [FollowUps.dueRows] — resolves due reminders to their Sent-folder rows.
 * - [FollowUps.span] / [FollowUps.shortWhen] / [FollowUps.longWhen] — small formatting helpers.
 */
internal object FollowUps {

    /** The app-wide follow-up service, null when PRO inbox services are unavailable. */
    @Composable
    fun service(): FollowUpService? =
        LocalServices.current.pro?.inbox?.followUps

    /** Whether the feature is on for the current entitlement/config — for gating UI. */
    @Composable
    fun on(): Boolean = service() != null && proAllowed(ProFeature.FOLLOW_UP)

    /** All reminders from the service, or none when it is unavailable. */
    @Composable
    fun items(): List<FollowUpItem> {
        val svc = service()
        val flow = svc?.items ?: NO_FOLLOW
        return flow.collectAsState().value
    }

    // Per-compose plan, weakly keyed by the compose state.
    private val plans = WeakHashMap<ComposeState, MutableState<FollowUpPlan?>>()

    /** The reminder the user picked for [st]'s draft, or `null`. Finalized via [afterSend]. */
    fun planOf(st: ComposeState): MutableState<FollowUpPlan?> =
        synchronized(plans) { plans.getOrPut(st) { mutableStateOf(null) } }

    /**
     * If a plan is set for [st], request it for [draft]. Clears the plan.
     */
    suspend fun afterSend(svc: FollowUpService?, st: ComposeState, draft: Draft) {
        // Removing under the lock consumes the plan, so only the first afterSend for a compose
        // state requests it. Later calls, or a state with no plan or a null plan, return here.
        val plan = synchronized(plans) { plans.remove(st) }?.value ?: return
        // The plan is already removed, so with no service it is dropped without a request.
        // Recipients are to plus cc only.
        svc?.request(
            draft.accountId,
            draft.subject,
            (draft.to + draft.cc).map { it.email },
            plan,
        )
    }

    /** Short date ("EEE HH:mm" within six days, else "EEE d, HH:mm"), relative to [now]. */
    fun shortWhen(at: Instant, now: Instant, zone: ZoneId, locale: Locale): String {
        val z = at.atZone(zone)
        // toDays truncates, so 5 days 23 hours ahead counts as 5 and gets the short pattern. A
        // past instant is negative and also gets the short pattern.
        val days = Duration.between(now, at).toDays()
        val pattern = if (days < 6) "EEE HH:mm" else "EEE d, HH:mm"
        return DateTimeFormatter.ofPattern(pattern, locale).format(z)
            .let { it.replaceFirstChar { c -> c.titlecase(locale) } }
    }

    /** Long form ("EEEE d MMMM, HH:mm"). */
    fun longWhen(at: Instant, zone: ZoneId, locale: Locale): String =
        DateTimeFormatter.ofPattern("EEEE d MMMM, HH:mm", locale).format(at.atZone(zone))
            .let { it.replaceFirstChar { c -> c.titlecase(locale) } }

    /** "X days" / "a week" span between send day and due day, at least one day. */
    @Composable
    fun span(item: FollowUpItem, zone: ZoneId): String {
        // Both ends are set to local midnight, so this counts calendar days, not 24-hour blocks.
        // Sent Mon 23:00 and due Tue 01:00 gives 1. A same-day due gives 0, which is raised to 1.
        val d = ChronoUnit.DAYS.between(
            item.sent.date.atZone(zone).toLocalDate().atStartOfDay(zone),
            item.due.atZone(zone).toLocalDate().atStartOfDay(zone),
        )
            .toInt().coerceAtLeast(1)
        // Only exactly 7 uses the week string; 14 still reads as days.
        return if (d == 7) stringResource(Res.string.pf2d_week)
        else pluralStringResource(Res.plurals.pf2d_days, d, d)
    }

    /**
     * Due reminders resolved to their Sent-folder rows + a DUE chip.
     * Empty when PRO/feature is off, the [enabled] toggle is off, or nothing is due/matched.
     */
    @Composable
    fun dueRows(
        enabled: Boolean,
    ): List<Pair<Conversation, RowChip>> {
        val services = LocalServices.current
        if (!enabled || !on()) return emptyList()
        val now = services.clock.instant()
        val due = items().filter { it.isDue(now) }
        if (due.isEmpty()) return emptyList()
        val ids = due.map { it.conversationId }.toSet()

        // Keyless remember builds this query once per composition and reuses it. Only the 500 rows
        // it returns are searched, so a due reminder whose conversation falls outside them gets no
        // row.
        val sentFlow = remember {
            services.store.conversations(
                ConversationQuery(MailboxSelector.Unified(FolderRole.SENT)),
                500,
            )
        }
        // Starts empty, so the first frame yields no rows until the store emits.
        val sent by sentFlow.collectAsState(emptyList())
        val zone = services.clock.zone
        // Rows follow the order of the due reminders, one row per reminder that matches a Sent
        // row.
        return due.mapNotNull { f ->
            val convo = sent.firstOrNull { it.id == f.conversationId } ?: return@mapNotNull null
            convo to RowChip(
                CalmIcons.Bell,
                stringResource(Res.string.pf2d_no_reply_chip, span(f, zone)),
                RowChip.Tone.DUE,
            )
        }.filter { it.first.id in ids }
    }
}
