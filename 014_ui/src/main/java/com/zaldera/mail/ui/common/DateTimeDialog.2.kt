package com.zaldera.mail.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_dt_next_month
import com.zaldera.mail.ui.resources.pf1_dt_prev_month
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

@Composable
private fun Calendar(
    month: LocalDate,
    selected: LocalDate,
    today: LocalDate,
    locale: Locale,
    onMonth: (LocalDate) -> Unit,
    onPick: (LocalDate) -> Unit,
) {
    val c = OneBTheme.colors
    val t = OneBTheme.typography
    val firstDow = ProTime.firstDayOfWeek(locale)
    Column(
        Modifier.width(336.dp)
            .border(1.dp, c.stroke, OneBShapes.xl)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            OneBText(ProTime.month(month, locale), Modifier.weight(1f).padding(start = 6.dp), style = t.bodyStrong, color = c.text)
            // Going back is only possible while the shown month lies after today's month.
            val canGoBack = month.isAfter(today.withDayOfMonth(1))
            OneBIconButton(
                FluentIcons.chevronLeft, stringResource(Res.string.pf1_dt_prev_month),
                { onMonth(month.minusMonths(1)) },
                size = 32.dp,
                iconSize = 16.dp,
                enabled = canGoBack,
            )
            OneBIconButton(
                FluentIcons.chevronRight, stringResource(Res.string.pf1_dt_next_month),
                { onMonth(month.plusMonths(1)) },
                size = 32.dp,
                iconSize = 16.dp,
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            for (i in 0 until 7) {
                // DayOfWeek.plus wraps past Sunday. Names are cut to two characters and their
                // first letter is title-cased.
                val dl = firstDow.plus(i.toLong()).getDisplayName(TextStyle.SHORT_STANDALONE, locale).take(2).replaceFirstChar { it.titlecase(locale) }
                OneBText(dl, Modifier.weight(1f), style = t.caption.copy(textAlign = TextAlign.Center), color = c.text3)
            }
        }
        Spacer(Modifier.height(4.dp))
        // Expects month to be the 1st of its month: navigation always passes month starts, and the
        // grid's offset uses this date's weekday.
        val dow = month.dayOfWeek.value
        // Days between the locale's first weekday and the 1st, e.g. a month starting Wednesday (3)
        // with Monday (1) first gives 2; Sunday-first (7) gives 3. Adding 7 keeps the value
        // non-negative before the modulo.
        val offset = (dow - firstDow.value + 7) % 7
        val gridStart = month.minusDays(offset.toLong())

        // Fixed six-week grid starting on the locale's first day of the week.
        for (row in 0 until 6) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                for (col in 0 until 7) {
                    // 42 cells always cover the month, since at most 6 leading days plus 31 days
                    // is 37.
                    val day = gridStart.plusDays((row * 7 + col).toLong())
                    val inMonth = day.month == month.month
                    val isPast = day.isBefore(today)
                    val isSelected = day == selected
                    val s = rememberSource()
                    val interaction = rememberInteraction(s)
                    Box(Modifier.weight(1f).height(43.dp), contentAlignment = Alignment.Center) {
                        val base = Modifier.size(42.dp)
                            .background(
                                if (isSelected) c.accent else lerp(Color.Transparent, c.bgHover, if (isPast) 0f else interaction.hover),
                                CircleShape,
                            )
                        // The today ring is skipped when today is selected, because the accent
                        // fill already marks it.
                        val ring = if (day == today && !isSelected) base.border(1.5.dp, c.accent, CircleShape) else base
                        val clickable = if (isPast) ring else ring.fluentClickable(s, onClick = {
                            onPick(day); if (!inMonth) onMonth(day.withDayOfMonth(1))
                        })
                        Box(clickable, contentAlignment = Alignment.Center) {
                            OneBText(
                                day.dayOfMonth.toString(),
                                style = t.body.copy(fontWeight = if (isSelected || day == today) OneBTheme.typography.strong else FontWeight.Normal),
                                color = when {
                                    isSelected -> Color.White
                                    day == today -> c.accentText
                                    isPast || !inMonth -> c.text4
                                    else -> c.text
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
