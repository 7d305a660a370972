/*
 * Holds the UI helpers for conversation piles. It looks up the pile service, maps each pile to its
 * icon, label and view, and formats how long ago an item was added. It also moves conversations
 * into or out of piles. The composable helpers read the service from LocalServices, while put and
 * remove take it as an argument. Before changing anything, they read the current items to remember
 * the earlier pile, and each toast's undo puts that pile back.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldera.mail.core.api.PileItem
import com.zaldera.mail.core.api.PileService
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2_in_a_row
import com.zaldera.mail.ui.resources.pf2_pile_aside
import com.zaldera.mail.ui.resources.pf2_pile_later
import com.zaldera.mail.ui.resources.pf2c_toast_aside
import com.zaldera.mail.ui.resources.pf2c_toast_aside_sub
import com.zaldera.mail.ui.resources.pf2c_toast_back
import com.zaldera.mail.ui.resources.pf2c_toast_done
import com.zaldera.mail.ui.resources.pf2c_toast_later
import com.zaldera.mail.ui.resources.pf2c_toast_later_sub
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString

internal object Piles {
    /**
     * Null when any link of the safe-call chain is null, so callers must handle a missing service.
     */
    @Composable fun service(): PileService? =
        LocalServices.current.pro?.inbox?.piles

    /**
     * Needs both a service and the PILES feature to be allowed.
     */
    @Composable fun on(): Boolean = service() != null && proAllowed(ProFeature.PILES)

    /**
     * Falls back to NO_ITEMS so there is still a state to collect without a service; recomposes
     * whenever the items change.
     */
    @Composable fun items(): List<PileItem> =
        (service()?.items ?: NO_ITEMS).collectAsState().value

    /**
     * Any pile other than REPLY_LATER gets the Aside icon, and label and view below follow the
     * same rule.
     */
    fun icon(p: Pile): ImageVector =
        if (p == Pile.REPLY_LATER) CalmIcons.ReplyLater else CalmIcons.Aside

    fun label(p: Pile): StringResource =
        if (p == Pile.REPLY_LATER) Res.string.pf2_pile_later else Res.string.pf2_pile_aside

    fun view(p: Pile): SpecialView =
        if (p == Pile.REPLY_LATER) SpecialView.LATER else SpecialView.ASIDE

    /**
     * A blank subject becomes an ellipsis; a 70-character subject is cut to 58 characters plus an
     * ellipsis, giving 59.
     */
    fun subjectOf(s: String): String =
        s.ifBlank { "…" }.let { if (it.length > 60) it.take(58) + "…" else it }

    /** Time of day when added today, short weekday within the last week, else day and
     *  short month; null when added less than an hour ago. */
    fun added(since: Instant, now: Instant, zone: ZoneId, locale: Locale): String? {
        // A since later than now gives a negative duration, so future times also return null.
        if (Duration.between(since, now).toMinutes() < 60) return null
        val d = since.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        return when {
            d == today -> ProTime.hm(since, zone)
            // Covers dates after six days ago, so with today a Wednesday, last Friday shows "Fri"
            // and last Thursday falls to day and month.
            d.isAfter(today.minusDays(6)) ->
                d.dayOfWeek.getDisplayName(TextStyle.SHORT, locale).replaceFirstChar { it.titlecase(locale) }
            else -> DateTimeFormatter.ofPattern("d MMM", locale).format(d)
        }
    }

    /** Full weekday within the last week, else day and full month; null when less than an hour ago. */
    fun since(since: Instant, now: Instant, zone: ZoneId, locale: Locale): String? {
        if (Duration.between(since, now).toMinutes() < 60) return null
        val d = since.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        // Unlike added, there is no today branch, so a conversation added three hours ago shows
        // today's full weekday name.
        return if (d.isAfter(today.minusDays(6)))
            d.dayOfWeek.getDisplayName(TextStyle.FULL, locale).replaceFirstChar { it.titlecase(locale) }
        else DateTimeFormatter.ofPattern("d MMMM", locale).format(d)
    }

    // Moves the conversation to a pile and shows a toast whose undo restores the previous pile.
    suspend fun put(state: MainState, svc: PileService, c: Conversation, pile: Pile) {
        // The pile before the move, or null when the conversation is in no pile.
        val was = svc.items.value.firstOrNull { it.conversationId == c.id }?.pile
        // Moving into the same pile does nothing and shows no toast.
        if (was == pile) return
        svc.put(c.id, pile)
        val subject = subjectOf(c.latest.subject)
        // Clears the selection only outside special views.
        if (state.selected == c.id && state.special == null) state.selected = null
        if (pile != Pile.REPLY_LATER) {
            state.showRichToast(
                getString(Res.string.pf2c_toast_aside, subject),
                getString(Res.string.pf2c_toast_aside_sub),
                { if (was != null) svc.put(c.id, was) else svc.remove(c.id) },
            )
        } else {
            // The other mails already in Reply later, plus this one.
            val waiting = svc.items.value.count { it.pile == Pile.REPLY_LATER && it.conversationId != c.id } + 1
            // Excluding c.id and adding one gives the right count whether or not items already
            // reflect the put; undo restores the earlier pile or removes the conversation.
            state.showRichToast(
                getString(Res.string.pf2c_toast_later, subject),
                getPluralString(Res.plurals.pf2c_toast_later_sub, waiting, waiting),
                { if (was != null) svc.put(c.id, was) else svc.remove(c.id) },
                listOf(getString(Res.string.pf2_in_a_row) to {
                    // Clears the selection before opening the in-a-row view.
                    state.selected = null
                    state.openSpecial(SpecialView.IN_A_ROW)
                }),
            )
        }
    }

    suspend fun remove(state: MainState, svc: PileService, id: ConversationId, subject: String, done: Boolean) {
        // Returns with no toast when the conversation is in no pile.
        val was = svc.items.value.firstOrNull { it.conversationId == id }?.pile ?: return
        svc.remove(id)
        // The done flag picks the message, and undo puts the conversation back into its former
        // pile.
        state.showToast(getString(if (done) Res.string.pf2c_toast_done else Res.string.pf2c_toast_back, subjectOf(subject))) {
            svc.put(id, was)
        }
    }
}
