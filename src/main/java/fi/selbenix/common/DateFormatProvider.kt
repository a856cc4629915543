/*
 * Parses and formats timestamps with three shared SimpleDateFormat instances. Every method is
 * @Synchronized on this object, so only one thread uses any of them at a time. One format reads an
 * explicit zone offset from the text, one treats a literal trailing Z as GMT, and one handles
 * millisecond UTC timestamps in both directions.
 */
package fi.selbenix.common

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date formats are shared, so access to them is synchronized since
 * SimpleDateFormat isn't thread safe.
 */
object DateFormatProvider {
    private val timeZoneDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)
    private val gmtDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
    private val timestampFormatRFC3339: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Synchronized
    fun formatRFC3339(date: Date): String = timestampFormatRFC3339.format(date.time)

    @Synchronized
    @Throws(ParseException::class)
    fun parseRFC3339(dateString: String): Date? = timestampFormatRFC3339.parse(dateString)

    @Synchronized
    @Throws(ParseException::class)
    fun parseWithTimeZone(dateString:String?): Date?{
        if (dateString == null){
            return null
        }
        return timeZoneDateFormat.parse(dateString)
    }

    /**
     * Blank input yields null instead of a ParseException. parseWithTimeZone maps only null this
     * way, so an empty string throws there.
     */
    @Synchronized
    @Throws(ParseException::class)
    fun parseWithoutTimeZone(dateString: String) =
        if (dateString.isBlank()) null else gmtDateFormat.parse(dateString)
}
