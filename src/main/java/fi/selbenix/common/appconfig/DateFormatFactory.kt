package fi.selbenix.common.appconfig

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The date formats found in config and reading list JSON. Each call makes a new format, since
 * SimpleDateFormat is not thread safe.
 */
object DateFormatFactory {
    /**
     * 2020-01-02T03:04:05+02:00 or ...Z.
     */
    fun booksJsonDateFormat(): DateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    /**
     * 2020-01-02T03:04:05.678+02:00 or ...Z.
     */
    fun readingListDateFormat(): DateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)

    /**
     * 2020-01-02T03:04:05.678Z, read as UTC.
     */
    fun millisecondsWithZDateFormat(): DateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * 2020-01-02T03:04:05Z, read as UTC.
     */
    fun readingListFallbackDateFormat(): DateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
