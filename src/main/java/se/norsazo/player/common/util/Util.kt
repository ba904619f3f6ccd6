/*
 * Builds a Swedish label for a video time, compared with now in the system zone: relative words
 * with the hour around today, weekday and month within the year, and a dated form with the year
 * otherwise. Relative labels start with a newline; the other forms are lowercased without periods.
 */
package se.norsazo.player.common.util

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import java.util.Locale

private const val MORE_THAN_ONE_YEAR_FORMATTER = "d LLL yyy"
private const val CURRENT_YEAR_FORMATTER = "EEE d LLL"
private const val YESTERDAY_FORMATTER = "'Igår' HH:mm"
private const val TONIGHT_FORMATTER = "'Ikväll' HH:mm"
private const val TODAY_FORMATTER = "'Idag' HH:mm"
private const val TOMORROW_FORMATTER = "'Imorgon' HH:mm"
private val LOCALE: Locale = Locale.forLanguageTag("sv-SE")

internal fun formatPrettyVideoDate(date: Instant): String {
    val zoneDate: ZonedDateTime = Instant.now().atZone(ZoneId.systemDefault())
    val nowDate: LocalDate = zoneDate.toLocalDate()
    val videoTime: ZonedDateTime = date.atZone(ZoneId.systemDefault())
    val videoDate: LocalDate = videoTime.toLocalDate()

    val startOfCurrentYear = LocalDate.ofYearDay(nowDate.year, 1)
    val startOfNextYear = LocalDate.ofYearDay(nowDate.year + 1, 1)
    // Also true for all earlier years; only dates from next year on go straight to the year form.
    val dateIsThisYear = videoDate < startOfNextYear

    val format =
        if (dateIsThisYear) {
            // Every date before the day after tomorrow, past ones included, goes through the
            // relative checks; later dates this year get the weekday form.
            val isDayAfter = videoDate < nowDate.plusDays(2)
            if (isDayAfter) {
                val isTomorrow = videoDate >= nowDate.plusDays(1)
                val isToday = videoDate >= nowDate
                when {
                    isTomorrow -> TOMORROW_FORMATTER
                    // Today from 18:00 on reads as tonight.
                    isToday && videoTime.hour >= 18 -> TONIGHT_FORMATTER
                    isToday -> TODAY_FORMATTER
                    videoDate >= nowDate.minusDays(1) -> YESTERDAY_FORMATTER
                    // Past dates before yesterday show the year only if they fall before this year
                    // began.
                    videoDate < startOfCurrentYear -> MORE_THAN_ONE_YEAR_FORMATTER
                    else -> CURRENT_YEAR_FORMATTER
                }
            } else CURRENT_YEAR_FORMATTER
        } else MORE_THAN_ONE_YEAR_FORMATTER

    val sdf = SimpleDateFormat(format, LOCALE)
    var result = sdf.format(Date(date.toEpochMilli()))

    if (format == MORE_THAN_ONE_YEAR_FORMATTER || format == CURRENT_YEAR_FORMATTER) {
        result = result.lowercase(Locale.getDefault()).replace(".", "")
    } else {
        result = "\n$result"
    }
    return result
}
