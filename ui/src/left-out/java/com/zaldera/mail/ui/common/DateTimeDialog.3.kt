/*
 * Shows a modal dialog for picking a future date and time from a month calendar, a free-text time
 * field with preset time chips, and a summary panel. The selected day and the typed time text are
 * the two pieces of state. They are parsed together into an instant in the user's zone, recomputed
 * only when either changes. That instant is compared with a minimum to decide validity, which sets
 * the summary's wording and colour and whether confirm is enabled. Confirming hands the instant to
 * the caller, and callers can add their own controls through a column-scoped slot.
 */
package com.zaldera.mail.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBDialog
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBTextField
import com.zaldera.mail.designsystem.dialogAction
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_days
import com.zaldera.mail.ui.resources.pf1_hours
import com.zaldera.mail.ui.resources.pf1_minutes
import com.zaldera.mail.ui.resources.pf1_dt_time
import com.zaldera.mail.ui.resources.pf1_dt_zone
import com.zaldera.mail.ui.resources.pf1_dt_in
import com.zaldera.mail.ui.resources.pf1_dt_past
import com.zaldera.mail.ui.resources.rd_cancel
import java.time.Instant
import java.time.LocalTime
import java.time.format.DateTimeParseException
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Minimum and initial values arrive as epoch milliseconds, and only an instant strictly after the
 * minimum can be confirmed. Cancel just calls onDismiss, and the extra slot renders between the
 * body and the footer.
 */
@Composable
private fun ProDateTimeDialog(
    title: String,
    icon: ImageVector,
    minEpochMillis: Long,
    initialEpochMillis: Long,
    confirmLabel: String,
    extra: @Composable ColumnScope.() -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (Instant) -> Unit,
) {
    val colors = theme.colors
    val typo = theme.typography
    // Zone and locale are read once per dialog, so day and time math stays consistent across
    // recompositions.
    val zone = remember { ProTime.zone() }
    val locale = remember { ProTime.locale() }
    // Read once, so the calendar's today and the summary countdown are both measured from when the
    // dialog first composed and do not advance while it stays open.
    val now = remember { Instant.now() }
    var initial = ProTime.instant(initialEpochMillis)
    val min = remember { ProTime.instant(minEpochMillis) }
    // Labels use the two-digit HH:mm form, so picking a chip always gives text the parser accepts.
    val chips = remember { listOf("09:00", "12:00", "15:00", "18:00", "21:00") }

    // Start on the first whole minute after the minimum when the initial value is not past it.
    if (!initial.isAfter(min)) initial = min.plusSeconds(1).truncatedTo(ChronoUnit.MINUTES).plusSeconds(60)

    // These states are seeded from the adjusted initial value and, being remembered, later
    // argument changes don't reset them. For example, a minimum of 10:15:30 with an earlier
    // initial value seeds 10:16:00, so that day, its month and a time of hour 10, minute 16.
    var month by remember { mutableStateOf(ProTime.startOfMonth(initial, zone, locale)) }
    var day by remember { mutableStateOf(initial.atZone(zone).toLocalDate()) }
    var timeText by remember { mutableStateOf(ProTime.timeOfDay(initial.atZone(zone).hour, initial.atZone(zone).minute)) }

    // Null while the typed time cannot be read.
    val chosen: Instant? = remember(day, timeText) {
        try {
            // LocalTime.parse uses the ISO format. "14:30" and "14:30:15" parse, but "9:00" or
            // "2pm" throw and leave chosen null. The trim only strips surrounding spaces.
            day.atTime(LocalTime.parse(timeText.trim())).atZone(zone).toInstant()
        } catch (e: DateTimeParseException) {
            null
        }
    }
    // A time exactly equal to the minimum is not valid; it must be strictly later.
    val valid = chosen != null && chosen.isAfter(min)

    OneBDialog(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 30.dp, top = 28.dp, end = 30.dp, bottom = 26.dp)
        ) {
                // Header
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 50dp circle plus the 18dp gap make the 68dp indent that lines the body
                    // and the extra controls up with the title.
                    Box(
                        modifier = Modifier.size(50.dp).background(colors.accentTint, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        OneBIcon(icon = icon, contentDescription = null, size = 24.dp, tint = colors.accentText)
                    }
                    Spacer(Modifier.width(18.dp))
                    OneBText(text = title, style = typo.title2, color = colors.text)
                }

                Spacer(Modifier.height(22.dp))

                // Body: calendar + time.
                Row(
                    modifier = Modifier.padding(start = 68.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Paging months changes only month. Picking a date changes day, which re-runs
                    // the parse behind chosen.
                    Calendar(
                        month = month,
                        selected = day,
                        today = now.atZone(zone).toLocalDate(),
                        locale = locale,
                        onMonth = { month = it },
                        onPick = { day = it },
                    )
                    Spacer(Modifier.width(28.dp))

                    Column(modifier = Modifier.weight(1f)) {
                        OneBText(text = stringResource(Res.string.pf1_dt_time), style = typo.bodyStrong, color = colors.text)
                        Spacer(Modifier.height(6.dp))
                        // Every keystroke is stored as typed, and checking happens only in chosen,
                        // so unreadable text stays editable instead of being refused.
                        OneBTextField(
                            value = timeText,
                            onValueChange = { timeText = it },
                            modifier = Modifier.width(175.dp),
                            suffix = { timeFieldSuffix(colors) },
                        )
                        Spacer(Modifier.height(10.dp))

                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // A chip shows as selected only when the trimmed text exactly equals
                            // its label: "9:00" highlights nothing, while " 09:00 " highlights the
                            // first chip. Clicking replaces the whole field with the label.
                            chips.forEach { c ->
                                TimeChip(
                                    label = c,
                                    selected = (c == timeText.trim().toString()),
                                    onClick = remember(c) { { timeText = c } },
                                )
                            }
                        }

                        Spacer(Modifier.height(14.dp))

                        // Summary panel.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(colors.accentTint, OneBShapes.l)
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            OneBIcon(
                                icon = FluentIcons.calendarLtr,
                                contentDescription = null,
                                modifier = Modifier.padding(top = 3.dp),
                                size = 16.dp,
                                tint = colors.accentText,
                            )
                            Spacer(Modifier.width(12.dp))
                            Column {
                                // While the text can't be parsed, the panel shows only its icon,
                                // with no date or countdown.
                                if (chosen != null) {
                                    OneBText(
                                        text = ProTime.longDayTime(chosen, zone, locale),
                                        style = typo.bodyStrong,
                                        color = colors.text,
                                    )
                                    // Zero parts are dropped, and minutes appear only when there
                                    // are no whole days. A gap of 0 days, 2 hours and 5 minutes
                                    // lists hours then minutes, while 1 day, 0 hours and 30
                                    // minutes lists only the day.
                                    val (d, h, m) = ProTime.until(now, chosen)
                                    val parts = buildList {
                                        if (d > 0) add(pluralStringResource(Res.plurals.pf1_days, d.toInt(), d.toInt()))
                                        if (h > 0) add(pluralStringResource(Res.plurals.pf1_hours, h.toInt(), h.toInt()))
                                        if (d == 0L && m > 0) add(pluralStringResource(Res.plurals.pf1_minutes, m.toInt(), m.toInt()))
                                    }
                                    val zoneName = zone.getDisplayName(TextStyle.FULL_STANDALONE, locale)
                                    // A valid choice shows the zone's full name and id followed by
                                    // the countdown. A readable but not-after-minimum choice shows
                                    // the past message in the danger colour instead.
                                    OneBText(
                                        text = if (valid) {
                                            "${stringResource(Res.string.pf1_dt_zone, zoneName, zone.id)} · ${stringResource(Res.string.pf1_dt_in, parts.joinToString(", "))}"
                                        } else {
                                            stringResource(Res.string.pf1_dt_past)
                                        },
                                        style = typo.body,
                                        color = if (valid) colors.text2 else colors.danger,
                                    )
                                }
                            }
                        }
                    }
                }

                // Extra controls.
                Column(modifier = Modifier.padding(start = 68.dp, top = 22.dp)) { extra() }

                Spacer(Modifier.height(26.dp))

                // Footer.
                Row(
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    OneBButton(stringResource(Res.string.rd_cancel), onClick = onDismiss, modifier = Modifier.dialogAction())
                    Spacer(Modifier.width(10.dp))
                    // The handler is rebuilt whenever valid, chosen or onConfirm change, so it
                    // never confirms a stale instant. The non-null assertion is reached only when
                    // valid holds, which already requires chosen to be non-null.
                    val onConfirmClick = remember(valid, onConfirm, chosen) { { if (valid) onConfirm(chosen!!) } }
                    OneBButton(
                        text = confirmLabel,
                        onClick = onConfirmClick,
                        modifier = Modifier.dialogAction(),
                        style = OneBButtonStyle.Primary,
                        leadingIcon = icon,
                        enabled = valid,
                    )
                }
            }
        }
}

/**
 * Renders one preset time as a small rounded chip. It uses accent tint, border and text colours
 * when selected and neutral surface and line colours otherwise, while the caller decides selection
 * and what a click does.
 */
@Composable
private fun TimeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = theme.colors
    Row(
        modifier = Modifier
            .background(if (selected) colors.accentTint else colors.surface2, OneBShapes.s)
            .border(1.dp, if (selected) colors.accent else colors.line, OneBShapes.s)
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .clickable(onClick = onClick),
    ) { OneBText(text = label, style = theme.typography.bodyStrong, color = if (selected) colors.accentText else colors.text) }
}
