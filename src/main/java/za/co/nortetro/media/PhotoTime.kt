/*
 * Formats capture instants as day-first local time in the Africa/Johannesburg zone, which the
 * photo stamping code shares.
 */
package za.co.nortetro.media

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

val SITE_ZONE: ZoneId = ZoneId.of("Africa/Johannesburg")

fun captureTime(at: Long): String = Instant.ofEpochMilli(at)
    .atZone(SITE_ZONE)
    .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss", Locale.UK))
