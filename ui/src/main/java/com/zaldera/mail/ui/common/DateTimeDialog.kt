/*
 * Builds a date-and-time picker dialog in Compose. ProDateTimeDialog keeps the picked day, the
 * displayed month and the raw time text as state, combines them in the given zone into an Instant,
 * and enables confirm only when that instant is after now. DateField and TimeField hold no date or
 * time state of their own and report every edit through callbacks that write the dialog's state;
 * TimeChip draws the quick-pick times. Calendar is a second month grid whose weeks start on the
 * locale's first day and which always lays out six weeks. hostedDialogEffect puts a content lambda
 * into a DialogHost and, on dispose, clears it only if that lambda is still the host's content.
 */
package com.zaldera.mail.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_dt_next_month
import com.zaldera.mail.ui.resources.pf1_dt_prev_month
import java.time.format.TextStyle
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import com.zaldera.mail.designsystem.OneBDialog

/**
 * Static composition local holding the DialogHost. It defaults to null, so a read with no provider
 * above it yields no host. Being static, replacing the provided host recomposes everything under
 * the provider rather than only the readers.
 */
internal val LocalDialogHost = staticCompositionLocalOf<DialogHost?> { null }

/**
 * A small calendar + time picker. Returns a future instant in [zone]; confirm is disabled
 * until the chosen moment is after [now].
 */
@Composable
fun ProDateTimeDialog(
    title: String,
    icon: ImageVector,
    confirmLabel: String,
    initial: Instant,
    now: Instant,
    zone: ZoneId,
    onDismiss: () -> Unit,
    onConfirm: (Instant) -> Unit,
    chips: List<String> = listOf("08:00", "09:00", "13:30", "18:00"),
    /** Extra fields shown just above the buttons. */
    extra: @Composable ColumnScope.() -> Unit = {},
) {
    val c = OneBTheme.colors
    val ts = OneBTheme.typography
    // Read from the JVM default on each recomposition. It drives the weekday and month names in
    // the date field.
    val locale = Locale.getDefault()
    val start = initial.atZone(zone)

    // The state holders are seeded from initial only on first composition. remember has no keys,
    // so a later change to initial or zone does not reset them.
    var day by remember { mutableStateOf(start.toLocalDate()) }
    // month is always the first of a month, because it starts on day 1 and DateField only moves it
    // by whole months. DateField relies on that to place the first weekday.
    var month by remember { mutableStateOf(start.toLocalDate().withDayOfMonth(1)) }
    // timeText holds the raw typed text rather than a parsed time, so partial or wrong input can
    // be entered freely and is parsed below on every recomposition.
    var timeText by remember { mutableStateOf(ProTime.hm(initial, zone)) }
    // Parse failures become null rather than throwing. For example, "25:00", "8.00" or an empty
    // field give time = null, which makes chosen null and keeps confirm disabled; "13:30" passes
    // through unchanged.
    val time: LocalTime? = runCatching {
        val s = timeText.trim()
        // LocalTime.parse requires a two-digit hour ("08:00"); normalise "8:00".
        LocalTime.parse(if (s.length == 4 && s[1] == ':') "0$s" else s)
    }.getOrNull()
    // ZonedDateTime resolution means a local time that falls in a daylight-saving gap is moved
    // later by the gap length rather than rejected.
    val chosen: Instant? = time?.let { day.atTime(it).atZone(zone).toInstant() }
    // The comparison is strict. Today with the current minute or an earlier one leaves confirm
    // disabled, even though DateField still lets today be picked.
    val valid = chosen != null && chosen.isAfter(now)

    // Cancel only calls onDismiss and confirm only calls onConfirm, and neither touches state
    // here. Closing the dialog after confirming is therefore up to the caller's callbacks.
    HostedDialog {
        Column(Modifier.widthIn(max = 400.dp).background(c.bgCard)) {
            Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(icon, null, Modifier.size(20.dp), colorFilter = ColorFilter.tint(c.accentText))
                Spacer(Modifier.width(10.dp))
                OneBText(title, style = ts.body.copy(fontWeight = ts.strong), color = c.text)
            }

            Column(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // today is derived from now in the same zone, so the grid disables exactly the
                // dates before now's local date. The lambdas write straight into the dialog's day
                // and month state.
                DateField(day, { day = it }, month, { month = it }, now.atZone(zone).toLocalDate(), locale)
                // Chip taps and typing both replace timeText, so the parse above picks either up
                // on the next recomposition.
                TimeField(timeText, { timeText = it }, chips)
                // Caller-supplied fields sit below the time field in the same column, so they get
                // its 10 dp spacing and 20 dp horizontal padding.
                extra()
            }

            Spacer(Modifier.height(18.dp))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OneBText(
                    "Cancel",
                    modifier = Modifier.clickable(onClick = onDismiss).padding(horizontal = 14.dp, vertical = 8.dp),
                    style = ts.body,
                    color = c.text2,
                )
                Spacer(Modifier.width(8.dp))
                // The pill is accent-tinted and clickable only while valid. chosen?.let keeps
                // onConfirm from ever receiving null.
                OneBText(
                    confirmLabel,
                    modifier = Modifier
                        .background(if (valid) c.accentTint else c.bgHover, OneBShapes.pill)
                        .clickable(enabled = valid) { chosen?.let(onConfirm) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    style = ts.body.copy(fontWeight = ts.strong),
                    color = if (valid) c.accentText else c.text2,
                )
            }
        }
    }
}

/**
 * Pill-shaped quick-pick time. Selected chips use the accent tint, accent border and strong
 * weight. Unselected ones blend from bgCard toward bgHover by the hover value from
 * rememberInteraction, since lerp with 0 gives bgCard and 1 gives bgHover.
 */
@Composable
private fun TimeChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val c = OneBTheme.colors
    val interaction = rememberSource()
    val s = rememberInteraction(interaction)
    Box(
        Modifier
            .height(32.dp)
            .background(
                if (selected) c.accentTint else lerp(c.bgCard, c.bgHover, s.hover),
                OneBShapes.pill,
            )
            .border(
                1.dp,
                if (selected) c.accent else c.stroke,
                OneBShapes.pill,
            )
            .fluentClickable(interaction, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        OneBText(
            text,
            style = OneBTheme.typography.body.copy(
                fontWeight = if (selected) OneBTheme.typography.strong else FontWeight.Normal,
            ),
            color = if (selected) c.accentText else c.text2,
        )
    }
}

/** Month-grid date field: a tappable display that expands inline to a calendar. */
@Composable
private fun DateField(
    day: LocalDate,
    onDay: (LocalDate) -> Unit,
    month: LocalDate,
    onMonth: (LocalDate) -> Unit,
    today: LocalDate,
    locale: Locale,
) {
    val c = OneBTheme.colors
    val ts = OneBTheme.typography
    // Whether the inline grid is expanded is local to this field and starts collapsed. Picking a
    // day leaves it open; only tapping the date text toggles it.
    var open by remember { mutableStateOf(false) }
    Column {
        // Shows the picked day with full weekday, day number, month name and four-digit year in
        // the given locale.
        OneBText(
            day.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale)),
            modifier = Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 4.dp),
            style = ts.body,
            color = c.text,
        )
        if (open) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Month navigation has no bound in either direction. Past days stay visible but
                // cannot be picked.
                OneBText(
                    "<",
                    modifier = Modifier.clickable { onMonth(month.minusMonths(1)) }.padding(8.dp),
                    style = ts.body,
                    color = c.text2,
                )
                OneBText(
                    month.format(DateTimeFormatter.ofPattern("MMMM yyyy", locale)),
                    modifier = Modifier.weight(1f),
                    style = ts.body.copy(fontWeight = ts.strong),
                    color = c.text,
                )
                OneBText(
                    ">",
                    modifier = Modifier.clickable { onMonth(month.plusMonths(1)) }.padding(8.dp),
                    style = ts.body,
                    color = c.text2,
                )
            }
            // Leading blanks put the 1st under its weekday; weeks start on Monday.
            val cells: List<LocalDate?> = List(month.dayOfWeek.value - 1) { null } +
                (1..month.lengthOfMonth()).map { month.withDayOfMonth(it) }
            // chunked(7) splits the cells into rows, and the last row may hold fewer than seven.
            // Example: a 31-day month starting on a Saturday (value 6) has 5 blanks plus 31 days,
            // 36 cells, so the sixth row holds one cell and getOrNull fills the rest with empty
            // boxes.
            for (week in cells.chunked(7)) {
                Row(Modifier.fillMaxWidth()) {
                    for (i in 0 until 7) {
                        val d = week.getOrNull(i)
                        // Today itself stays pickable because isBefore is strict. The dialog's
                        // time check then decides whether the moment is still in the future.
                        val pickable = d != null && !d.isBefore(today)
                        // Repeating d != null lets the compiler smart-cast d inside the click
                        // lambda. Blank and unpickable cells get no click handler at all.
                        Box(
                            Modifier
                                .weight(1f)
                                .height(32.dp)
                                .then(if (pickable && d != null) Modifier.clickable { onDay(d) } else Modifier),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (d != null) {
                                OneBText(
                                    d.dayOfMonth.toString(),
                                    style = if (d == day) ts.body.copy(fontWeight = ts.strong) else ts.body,
                                    color = when {
                                        // The selected colour is checked before the disabled one,
                                        // so an initial day in the past still shows as selected.
                                        d == day -> c.accentText
                                        !pickable -> c.text2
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
}

/** Free-text `H:MM` entry with quick-pick time chips. */
@Composable
private fun TimeField(timeText: String, onTimeText: (String) -> Unit, chips: List<String>) {
    val c = OneBTheme.colors
    val ts = OneBTheme.typography
    Column {
        OneBText(
            "TIME",
            modifier = Modifier.padding(bottom = 2.dp),
            style = ts.body.copy(fontWeight = ts.strong),
            color = c.text2,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field is fully controlled: every keystroke goes through onTimeText to the
            // dialog's state. No input filtering happens here, so any text can be typed.
            BasicTextField(
                value = timeText,
                onValueChange = onTimeText,
                singleLine = true,
                textStyle = ts.body.copy(color = c.text),
                cursorBrush = SolidColor(c.accent),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        // The placeholder appears only while the text is empty and is drawn
                        // beneath the inner field in the same Box.
                        if (timeText.isEmpty()) OneBText("HH:MM", style = ts.body, color = c.text2)
                        inner()
                    }
                },
            )
        }
        // Decorative accent underline spanning 80% of the column width.
        Box(
            Modifier.fillMaxWidth(0.8f)
                .height(2.dp)
                .background(c.accent, OneBShapes.pill),
        )
        Row(
            Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A chip counts as selected only on an exact string match. "8:00" typed by hand does
            // not highlight an "08:00" chip, even though both parse to the same time.
            for (t in chips) TimeChip(t, timeText == t) { onTimeText(t) }
        }
    }
}

/**
 * Month grid whose weeks start on the locale's first day of the week. month must be the first of
 * the shown month, because both the grid offset and canGoBack read it that way.
 */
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
            // Only the back button is bounded; forward navigation is unlimited.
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
                // Walks seven days forward from firstDow, wrapping past Sunday through
                // DayOfWeek.plus. It keeps the first two letters of each short standalone name and
                // title-cases the first letter.
                val dl = firstDow.plus(i.toLong()).getDisplayName(TextStyle.SHORT_STANDALONE, locale).take(2).replaceFirstChar { it.titlecase(locale) }
                OneBText(dl, Modifier.weight(1f), style = t.caption.copy(textAlign = TextAlign.Center), color = c.text3)
            }
        }
        Spacer(Modifier.height(4.dp))
        val dow = month.dayOfWeek.value
        // Counts how many days the 1st lies after the week start, kept in 0..6 by adding 7 before
        // the modulo. Example: a month starting on Wednesday (3) with Sunday (7) first gives (3 -
        // 7 + 7) % 7 = 3, so gridStart is the Sunday three days earlier; with Monday (1) first the
        // offset is 2.
        val offset = (dow - firstDow.value + 7) % 7
        val gridStart = month.minusDays(offset.toLong())

        // Fixed six-week grid starting on the locale's first day of the week.
        for (row in 0 until 6) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                for (col in 0 until 7) {
                    // Six rows give 42 cells, which covers the worst case of offset 6 plus a
                    // 31-day month, 37 cells. The leftover cells show days of the next month.
                    val day = gridStart.plusDays((row * 7 + col).toLong())
                    // Comparing only the Month value is enough, because 42 consecutive days cannot
                    // reach the same month in another year.
                    val inMonth = day.month == month.month
                    val isPast = day.isBefore(today)
                    val isSelected = day == selected
                    // Each cell remembers its own interaction source. The fixed loop counts keep
                    // every cell's positional identity stable across recompositions.
                    val s = rememberSource()
                    val interaction = rememberInteraction(s)
                    Box(Modifier.weight(1f).height(43.dp), contentAlignment = Alignment.Center) {
                        // Past cells pin the hover blend to 0, so they never highlight.
                        val base = Modifier.size(42.dp)
                            .background(
                                if (isSelected) c.accent else lerp(Color.Transparent, c.bgHover, if (isPast) 0f else interaction.hover),
                                CircleShape,
                            )
                        // Today gets an accent ring unless it is selected, since the filled accent
                        // circle already marks it then.
                        val ring = if (day == today && !isSelected) base.border(1.5.dp, c.accent, CircleShape) else base
                        // Past days get no click handler. Picking a leading or trailing day from a
                        // neighbouring month also moves the view to that month's first day, so the
                        // picked day shows inside its own month.
                        val clickable = if (isPast) ring else ring.fluentClickable(s, onClick = {
                            onPick(day); if (!inMonth) onMonth(day.withDayOfMonth(1))
                        })
                        Box(clickable, contentAlignment = Alignment.Center) {
                            OneBText(
                                day.dayOfMonth.toString(),
                                style = t.body.copy(fontWeight = if (isSelected || day == today) OneBTheme.typography.strong else FontWeight.Normal),
                                color = when {
                                    // White text sits on the filled accent circle. Past days and
                                    // days outside the month share the faintest text colour.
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

/**
 * Dialog shell of the date/time picker: an 800 dp wide [OneBDialog] that is dismissed
 * through [onDismiss] and shows [content] inside.
 */
@Composable
private fun ProDateTimeDialogBody(
    onDismiss: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    OneBDialog(onDismiss, Modifier.width(800.dp)) {
        content()
    }
}

// Puts a lambda that always draws the latest content into the host and takes it out again on dispose.
private fun DisposableEffectScope.hostedDialogEffect(
    host: DialogHost,
    latest: State<@Composable () -> Unit>,
): DisposableEffectResult {
    // The wrapper reads latest.value each time the host draws it. The host therefore shows the
    // newest content without this effect running again.
    val c: @Composable () -> Unit = { latest.value() }
    // Assigning replaces any content already in the host, so the most recently started effect is
    // what the host shows.
    host.content = c
    // Compares against the same lambda instance that was set, so only this content is cleared.
    return onDispose { if (host.content === c) host.content = null }
}
