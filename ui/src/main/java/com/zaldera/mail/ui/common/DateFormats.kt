/*
 * Turns instants into age buckets and short or long display strings, all relative to the injected
 * clock. The zone and today's date are read from the clock again on every call, so a fixed clock
 * gives repeatable output.
 */
package com.zaldera.mail.ui.common

import java.time.Clock
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

class DateFormats(private val clock: Clock, private val locale: Locale = Locale.getDefault()) {
    private val time = DateTimeFormatter.ofPattern("HH:mm", locale)
    private val weekdayDate = DateTimeFormatter.ofPattern("EEE d/M", locale)
    private val dayMonth = DateTimeFormatter.ofPattern("d/M", locale)
    private val full = DateTimeFormatter.ofPattern("d/M/yyyy", locale)
    private val longFormat = DateTimeFormatter.ofPattern("EEE d/M/yyyy H:mm", locale)

    private val zone: ZoneId get() = clock.zone

    private val today: LocalDate get() = LocalDate.now(clock)

    fun group(instant: Instant): DateGroup {
        val d = instant.atZone(zone).toLocalDate()
        // Monday on or before today; on a Monday it equals today.
        val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return when {
            // Future dates also land in TODAY.
            !d.isBefore(today) -> DateGroup.TODAY
            d == today.minusDays(1) -> DateGroup.YESTERDAY
            !d.isBefore(weekStart) -> DateGroup.THIS_WEEK
            // Covers the seven days before weekStart.
            !d.isBefore(weekStart.minusWeeks(1)) -> DateGroup.LAST_WEEK
            else -> DateGroup.OLDER
        }
    }

    /** De una fecha/hora a una representación corta. */
    fun short(instant: Instant): String {
        val z: ZonedDateTime = instant.atZone(zone)
        val d = z.toLocalDate()
        return when {
            !d.isBefore(today.minusDays(1)) -> time.format(z) // hoy/ayer: solo la hora
            // With today on the 20th, the 7th still matches here and the 6th falls through; dots
            // from the weekday abbreviation are removed.
            !d.isBefore(today.minusDays(13)) -> weekdayDate.format(z).replace(".", "") // EEE d/M
            // Only dates in today's calendar year drop the year.
            d.year == today.year -> dayMonth.format(z) // d/M
            else -> full.format(z) // d/M/yyyy
        }
    }

    /** Fecha y hora completas; se quita el punto de la abreviatura de EEE. */
    fun long(instant: Instant): String = longFormat.format(instant.atZone(zone)).replace(".", "")
}
