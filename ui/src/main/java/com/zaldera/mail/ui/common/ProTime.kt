package com.zaldera.mail.ui.common

import com.zaldera.mail.core.api.AppSettings
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Date/heure pour snooze / send-later : java.time seul ; heures rapides portées par la config,
 * résultats = instants. Fonctions pures à zone/locale injectées.
 */
object ProTime {

    data class Quick(val kind: Kind, val at: Instant) {
        enum class Kind { LATER_TODAY, TOMORROW, WORK_MORNING, WORK_AFTERNOON, NEXT_WEEKEND }
    }

    fun time(s: String, fallback: LocalTime): LocalTime =
        runCatching { LocalTime.parse(s) }.getOrDefault(fallback)

    /** Jours ouvrés depuis la config ([AppSettings.workingDays], numéros ISO) ; vide ⇒ lundi–vendredi. */
    fun working(settings: AppSettings): Set<DayOfWeek> {
        // Numbers outside 1..7 are dropped. If nothing valid remains, Monday to Friday is used,
        // since entries begin at MONDAY.
        val parsed = settings.workingDays.mapNotNull { s -> runCatching { DayOfWeek.of(s) }.getOrNull() }.toSet()
        return parsed.ifEmpty { DayOfWeek.entries.take(5).toSet() }
    }

    /** Premier jour ouvré STRICTEMENT après [today] (le prochain jour ouvré). Pure, testable. */
    fun nextWorkingDay(today: LocalDate, working: Set<DayOfWeek>): LocalDate {
        var d = today.plusDays(1)
        // Seven tries cover a full week starting tomorrow. Only an empty set reaches the line
        // below, which falls back to tomorrow.
        repeat(7) { if (d.dayOfWeek in working) return d else d = d.plusDays(1) }
        return today.plusDays(1)
    }

    /**
     * "Plus tard". Pure (zone + settings injectés). Ce soir 18:00 si plus de 30 min avant ;
     * puis le prochain jour ouvré, matin et après-midi.
     */
    fun sendLater(now: ZonedDateTime, settings: AppSettings): List<Quick> {
        val morning = time(settings.quickMorning, LocalTime.of(8, 0))
        val afternoon = time(settings.quickAfternoon, LocalTime.of(13, 30))
        val day = now.toLocalDate()
        val out = mutableListOf<Quick>()
        val evening = day.atTime(18, 0).atZone(now.zone)
        // The check is strict, so at exactly 17:30 "later today" is not offered.
        if (now.plusMinutes(30).isBefore(evening)) out += Quick(Quick.Kind.LATER_TODAY, evening.toInstant())
        val wd = nextWorkingDay(day, working(settings))
        out += Quick(Quick.Kind.WORK_MORNING, wd.atTime(morning).atZone(now.zone).toInstant())
        out += Quick(Quick.Kind.WORK_AFTERNOON, wd.atTime(afternoon).atZone(now.zone).toInstant())
        return out
    }

    /**
     * "Reporter". Ce soir si proche ; demain à l'heure rapide ; le prochain jour ouvré
     * s'il diffère de demain ; samedi prochain à 9h.
     */
    fun snooze(now: ZonedDateTime, settings: AppSettings): List<Quick> {
        val quickM = time(settings.quickMorning, LocalTime.of(8, 0))
        val day = now.toLocalDate()
        val out = mutableListOf<Quick>()
        val eve = day.atTime(18, 0).atZone(now.zone)
        if (now.plusMinutes(30).isBefore(eve)) out += Quick(Quick.Kind.LATER_TODAY, eve.toInstant())
        val tomorrow = day.plusDays(1)
        out += Quick(Quick.Kind.TOMORROW, tomorrow.atTime(quickM).atZone(now.zone).toInstant())
        // demain ≠ prochain jour ouvré ⇒ jours non ouvrés entre les deux ⇒ "prochain jour ouvré" à l'heure rapide
        val nextWork = nextWorkingDay(day, working(settings))
        // This is added only when non-working days come first. With Monday to Friday on a Friday,
        // tomorrow is Saturday and this gives Monday.
        if (nextWork != tomorrow) out += Quick(Quick.Kind.WORK_MORNING, nextWork.atTime(quickM).atZone(now.zone).toInstant())
        // next() is strictly after the date, so on a Saturday this gives the Saturday 7 days
        // later.
        val sat = day.with(TemporalAdjusters.next(DayOfWeek.SATURDAY))
        out += Quick(Quick.Kind.NEXT_WEEKEND, sat.atTime(9, 0).atZone(now.zone).toInstant())
        return out
    }

    // —— formatage (zone/locale injectés) ——

    private fun pattern(locale: Locale, p: String): DateTimeFormatter =
        DateTimeFormatter.ofPattern(p, locale)

    fun hm(at: Instant, zone: ZoneId): String =
        DateTimeFormatter.ofPattern("HH:mm").format(at.atZone(zone))

    fun dayName(at: Instant, zone: ZoneId, locale: Locale): String =
        at.atZone(zone).dayOfWeek.getDisplayName(TextStyle.FULL, locale).cap(locale)

    fun shortDayTime(at: Instant, zone: ZoneId, locale: Locale): String =
        pattern(locale, "EEE d MMM, HH:mm").format(at.atZone(zone)).cap(locale)

    /** "Ven. 09:05" (0 à 6 j) ou "Ven. 14, 09:05" — phrase compacte de ligne. */
    fun rowWhen(at: Instant, now: Instant, zone: ZoneId, locale: Locale): String {
        val z = at.atZone(zone)
        // Days are counted between calendar dates in the zone, not in 24-hour spans, so 23:50 to
        // 00:10 counts as 1 day.
        val days = ChronoUnit.DAYS.between(now.atZone(zone).toLocalDate(), z.toLocalDate())
        // Within 0 to 6 days the weekday name alone is unambiguous. Past or later dates add the
        // day of month.
        return (if (days in 0..6) pattern(locale, "EEE HH:mm") else pattern(locale, "EEE d, HH:mm"))
            .format(z).cap(locale)
    }

    fun longDayTime(at: Instant, zone: ZoneId, locale: Locale): String =
        pattern(locale, "EEEE d MMMM, HH:mm").format(at.atZone(zone)).cap(locale)

    fun longDay(at: Instant, zone: ZoneId, locale: Locale): String =
        pattern(locale, "EEEE d MMMM").format(at.atZone(zone)).cap(locale)

    fun month(d: LocalDate, locale: Locale): String =
        pattern(locale, "LLLL yyyy").format(d).cap(locale)

    /** Délai relatif (j · h · min) depuis [now], jamais négatif. */
    fun until(now: Instant, at: Instant): Triple<Long, Long, Long> {
        // Past targets clamp to zero. Days are unbounded, hours 0 to 23 and minutes 0 to 59, so 26
        // h 5 min gives (1, 2, 5).
        val dur = Duration.between(now, at).coerceAtLeast(Duration.ZERO)
        return Triple(dur.toDays(), dur.toHoursPart().toLong(), dur.toMinutesPart().toLong())
    }

    /** Premier jour de semaine selon la locale. */
    fun firstDayOfWeek(locale: Locale): DayOfWeek = WeekFields.of(locale).firstDayOfWeek

    /**
     * Only a lowercase first character is changed. Titlecase follows the locale.
     */
    private fun String.cap(locale: Locale): String =
        replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }

    /** Tranches : moins de 7 j / moins de 14 j / plus tard. */
    enum class Bucket { DAY, NEXT_WEEK, LATER }

    fun bucket(at: Instant, now: Instant, zone: ZoneId): Bucket {
        // Past instants give a negative count and land in DAY.
        val d = ChronoUnit.DAYS.between(now.atZone(zone).toLocalDate(), at.atZone(zone).toLocalDate())
        return when {
            d < 7 -> Bucket.DAY
            d < 14 -> Bucket.NEXT_WEEK
            else -> Bucket.LATER
        }
    }
}
