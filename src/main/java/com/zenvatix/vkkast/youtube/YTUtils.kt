/*
 * Formats times as UTC text for YouTube broadcast requests.
 */
package com.zenvatix.vkkast.youtube

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object YTUtils {

    /**
     * RFC 3339 text in UTC, e.g. 2024-05-01T10:15:30.000Z, as the YouTube API expects.
     */
    fun dateConverter(millis: Long): String {
        // A new formatter on each call means no instance is shared between threads; the 'Z' is a
        // literal, which is correct only because the zone is set to UTC below.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(millis))
    }

    /**
     * Scheduled start for a new broadcast: now.
     */
    fun getNewBroadcastDate(): String {
        return dateConverter(System.currentTimeMillis())
    }
}
