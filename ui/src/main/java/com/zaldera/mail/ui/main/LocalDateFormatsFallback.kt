package com.zaldera.mail.ui.main

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Short day/month date formatting in the default locale. */
internal object LocalDateFormatsFallback {
    /**
     * Day always comes before month, whatever the locale, so 5 March gives "5/3". The default
     * locale is read only once.
     */
    private val shortDateFormatter = DateTimeFormatter.ofPattern("d/M", Locale.getDefault())
    fun short(z: ZonedDateTime): String = shortDateFormatter.format(z)
}
