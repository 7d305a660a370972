package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.designsystem.OneBCheckbox
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBMenuSeparator
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.ui.compose.TwoLineItem
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_snz_choose
import com.zaldera.mail.ui.resources.pf1_snz_early
import com.zaldera.mail.ui.resources.pf1_snz_h
import com.zaldera.mail.ui.resources.pf1_snz_note
import com.zaldera.mail.ui.resources.pf1_snz_today
import com.zaldera.mail.ui.resources.pf1_snz_tomorrow
import com.zaldera.mail.ui.resources.pf1_snz_weekday
import com.zaldera.mail.ui.resources.pf1_snz_weekend
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun OneBMenuScope.SnoozeMenuContent(c: Conversation?, onPick: (at: Instant, early: Boolean) -> Unit, onChoose: () -> Unit) {
  val s = LocalServices.current
  val settings by s.settings.values.collectAsState()
  val scope = rememberCoroutineScope()
  val colors = OneBTheme.colors
  val type = OneBTheme.typography
  val zone = s.clock.zone
  val locale = Locale.getDefault()
  // One "now" is taken per composition and shared by every row. That keeps the quick times and
  // their relative labels consistent with each other.
  val now = s.clock.instant().atZone(zone)
  OneBText(
    stringResource(Res.string.pf1_snz_h),
    Modifier.padding(start = 10.dp, top = 6.dp, end = 0.dp, bottom = 4.dp),
    type.captionSmall.copy(fontWeight = type.strong), colors.text3,
  )
  ProTime.snooze(now, settings).forEach { q ->
    data class SRow(val title: String, val icon: ImageVector, val right: String)
    val row: SRow = when (q.kind) {
      ProTime.Quick.Kind.LATER_TODAY -> SRow(stringResource(Res.string.pf1_snz_today), FluentIcons.clock, ProTime.hm(q.at, zone))
      ProTime.Quick.Kind.TOMORROW -> SRow(stringResource(Res.string.pf1_snz_tomorrow), FluentIcons.weatherSunny, ProTime.rowWhen(q.at, now.toInstant(), zone, locale))
      ProTime.Quick.Kind.WORK_MORNING -> SRow(stringResource(Res.string.pf1_snz_weekday, ProTime.dayName(q.at, zone, locale)), FluentIcons.calendarLtr, ProTime.rowWhen(q.at, now.toInstant(), zone, locale))
      else -> SRow(stringResource(Res.string.pf1_snz_weekend), FluentIcons.calendarLtr, ProTime.rowWhen(q.at, now.toInstant(), zone, locale))
    }
    // The menu is dismissed before the callback runs. The early flag passed along is the setting
    // value from this composition, so toggling the checkbox below affects later picks.
    TwoLineItem(row.title, "", row.icon, row.right) { dismiss(); onPick(q.at, settings.snoozeEarlyOnReply) }
  }
  TwoLineItem(stringResource(Res.string.pf1_snz_choose), "", FluentIcons.mailClock, null) { dismiss(); onChoose() }
  OneBMenuSeparator()
  Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
    // The checkbox holds no local state. It writes through the settings store on a coroutine and
    // redraws only once the settings flow emits the new value.
    OneBCheckbox(settings.snoozeEarlyOnReply, { v -> scope.launch { s.settings.update { it.copy(snoozeEarlyOnReply = v) } } })
    Spacer(Modifier.width(12.dp))
    OneBText(stringResource(Res.string.pf1_snz_early), type = type.body, color = colors.text)
  }
  // This is false when there is no conversation or its account is not found, so the note then
  // names the plain "Snoozed" folder.
  val gmail = c != null && s.accounts.account(c.accountId)?.provider == ProviderKind.GMAIL
  Row(
    Modifier.padding(top = 2.dp).widthIn(max = 360.dp).fillMaxWidth()
      .background(colors.bgSubtle, OneBShapes.L).padding(horizontal = 12.dp, vertical = 9.dp),
    verticalAlignment = Alignment.Top,
  ) {
    OneBIcon(FluentIcons.cloudSync, null, Modifier.padding(top = 2.dp), 14.dp, colors.text3)
    Spacer(Modifier.width(10.dp))
    OneBText(stringResource(Res.string.pf1_snz_note, if (gmail) "1B Snoozed" else "Snoozed"),
      type = type.caption, color = colors.text2)
  }
}
