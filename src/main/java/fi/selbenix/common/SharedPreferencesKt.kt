/*
 * Stores dates in SharedPreferences as epoch milliseconds.
 */
@file:JvmName("SharedPreferencesKt")

package fi.selbenix.common

import android.content.SharedPreferences

import java.util.Date

/**
 * A missing key reads as 0, and any value at or before the epoch also returns null, so such dates
 * don't round-trip.
 */
fun SharedPreferences.getDate(key: String): Date? {
    val time = getLong(key, 0)

    return if (time > 0) {
        Date(time)
    } else {
        null
    }
}

fun SharedPreferences.Editor.putDate(key: String, date: Date): SharedPreferences.Editor = putLong(key, date.time)
