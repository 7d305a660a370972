package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.FollowUpPlan
import com.zaldera.mail.core.api.FollowUpService
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBMenuSeparator
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.reader.richText
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2d_anyone
import com.zaldera.mail.ui.resources.pf2d_counts_h
import com.zaldera.mail.ui.resources.pf2d_menu_h
import com.zaldera.mail.ui.resources.pf2d_no_reminder
import com.zaldera.mail.ui.resources.pf2d_days
import com.zaldera.mail.ui.resources.pf2d_note
import com.zaldera.mail.ui.resources.pf2d_only
import com.zaldera.mail.ui.resources.pf2d_week
import com.zaldera.mail.ui.resources.pf2_fu_choose
import java.util.Locale
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

// Draws the reminder menu: the choices for a follow-up delay, the
// "choose" and "no reminder" entries, and the recipient picker when people are given.
@Composable
fun OneBMenuScope.RemindMenuContent(
    svc: FollowUpService,
    current: FollowUpPlan?,
    people: List<Pair<String, String>>,
    onPick: (FollowUpPlan?) -> Unit,
    onChoose: () -> Unit,
    showWho: Boolean = true
) {
  val services = LocalServices.current; val c = OneBTheme.colors; val t = OneBTheme.typography
  // The clock is read once, so every row's due time is computed from the same instant.
  val now = services.clock.instant(); val zone = services.clock.zone; val locale = Locale.getDefault()
  OneBText(stringResource(Res.string.pf2d_menu_h),
      Modifier.padding(start = 10.dp, top = 6.dp, end = 0.dp, bottom = 4.dp),
      t.captionSmall.copy(fontWeight = t.strong), c.text3)
  // Fixed delays; each entry shows its absolute due time.
  listOf(1, 2, 3, 7).forEach { days ->
    val plan = FollowUpPlan(days = days, onlyTo = current?.onlyTo)
    // Seven days gets the week wording instead of the day plural.
    val label = if (days == 7) stringResource(Res.string.pf2d_week) else
                pluralStringResource(Res.plurals.pf2d_days, days, days)
    val icon = if (days == 1) FluentIcons.weatherSunny else FluentIcons.calendarLtr
    // The due instant goes through the shared formatter.
    OneBMenuItem(label,
        { onPick(plan) }, icon, trailing = FollowUps.shortWhen(svc.dueFor(now, plan), now, zone, locale),
        selected = current != null && current.days == days && current.at == null)
  }
  OneBMenuItem(stringResource(Res.string.pf2_fu_choose), { onChoose() }, FluentIcons.mailClock)
  // "No reminder" only appears when there is a reminder to clear.
  if (current != null) {
    OneBMenuItem(stringResource(Res.string.pf2d_no_reminder), { onPick(null) }, FluentIcons.dismiss)
  }
  // "Only when…": restrict to recipients, keep the chosen reminder delay.
  // Hidden when showWho is off or there are no people.
  if (!showWho || people.isEmpty()) return
  OneBMenuSeparator()
  OneBText(stringResource(Res.string.pf2d_counts_h),
      Modifier.padding(start = 10.dp, top = 4.dp, end = 0.dp, bottom = 4.dp),
      t.captionSmall.copy(fontWeight = t.strong), c.text3)
  // Without a current reminder, a recipient choice still needs a delay, so the default follow-up
  // days from settings fill in. With one, copy keeps its delay and other fields and changes only
  // the recipient.
  val base = current ?: FollowUpPlan(days = services.settings.values.value.inboxPro.followDays)
  // Recipients match case-insensitively. Because two nulls count as equal, "anyone" is marked both
  // when no reminder is set and when the reminder has no recipient.
  @Composable
  fun who(label: String, onlyTo: String?) = RemindMenuContentWho(t, c, label,
      current?.onlyTo.equals(onlyTo, ignoreCase = true)) { onPick(base.copy(onlyTo = onlyTo)) }
  who(stringResource(Res.string.pf2d_anyone), null)
  // The early return guarantees at least one person, so first() cannot throw. Only that first
  // person gets an "only" entry; the rest of the list is never shown.
  people.first().let { (name, email) -> who(stringResource(Res.string.pf2d_only, name), email) }
  // Info note in a subtle rounded box.
  Row(Modifier.padding(6.dp).widthIn(max = 400.dp).fillMaxWidth()
      .background(c.bgSubtle, OneBShapes.l).padding(horizontal = 12.dp, vertical = 9.dp),
      verticalAlignment = Alignment.Top) {
    OneBIcon(FluentIcons.info, null, Modifier.padding(top = 2.dp), 14.dp, c.text3)
    Spacer(Modifier.width(8.dp))
    OneBText(richText(stringResource(Res.string.pf2d_note)), Modifier, t.caption, c.text3)
  }
}
