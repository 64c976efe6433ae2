/*
 * Turns register records into display text and lists: times in a fixed zone, durations, filtered
 * and sorted searches, pages, labelled field maps and field-by-field differences. queryRecords
 * searches the same labelled values that recordFields builds, so a field added there also becomes
 * searchable. changedFields compares two such maps.
 */
package za.co.nortetro.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import za.co.nortetro.domain.PhotoRef
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RegisterRecord

/**
 * Times are always formatted in the Africa/Johannesburg zone, whatever the device zone is, which
 * is why timeText can append a fixed SAST label.
 */
private val displayTime = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.UK).withZone(ZoneId.of("Africa/Johannesburg"))

fun timeText(value: Long): String = displayTime.format(Instant.ofEpochMilli(value)) + " SAST"

fun durationText(start: Long, end: Long): String {
    if (end < start) return "Device clock error"
    // Integer division drops partial minutes; for example, a span of 125 minutes 59 seconds gives
    // 125, which is shown as 2 hr 5 min.
    val minutes = (end - start) / 60_000
    return if (minutes < 60) "$minutes min" else "${minutes / 60} hr ${minutes % 60} min"
}

fun queryRecords(records: List<RegisterRecord>, kind: RecordKind, query: String, activeOnly: Boolean): List<RegisterRecord> {
    val needle = query.trim()
    return records.asSequence()
        .filter { it.kind == kind && (!activeOnly || it.closedAt == null) }
        .filter {
            // A blank query matches every record of the kind. Otherwise a record matches when any
            // field value contains the trimmed text, ignoring case, and this includes the
            // formatted times and photo labels.
            needle.isBlank() || recordFields(it).values.any { value -> value.contains(needle, ignoreCase = true) }
        }
        .sortedByDescending { it.openedAt }
        .toList()
}

// Out-of-range pages are clamped to the nearest valid page, and the page size is at least one.
fun <T> pageOf(items: List<T>, page: Int, size: Int): List<T> {
    if (items.isEmpty()) return emptyList()
    val per = size.coerceAtLeast(1)

    // Example: 25 items with size 10 give lastPage 2, so a requested page of 7 is clamped to 2 and
    // returns items 20 to 24.
    val lastPage = (items.size - 1) / per
    val safePage = page.coerceIn(0, lastPage)

    val from = safePage * per
    val to = minOf(items.size, from + per)

    return items.subList(from, to)
}

/**
 * An absent photo yields an empty string, so its label still appears in the field map.
 */
private fun photoValue(photo: PhotoRef?) = photo?.let { "${timeText(it.capturedAt)} · photo ${it.id.take(8)}" }.orEmpty()

fun recordFields(record: RegisterRecord): Map<String, String> = buildMap {
    put("Record reference", record.id)
    put("Site", record.siteName)
    put("Status", record.status)
    record.visit?.let {
        put("Company", it.companyName)
        put("Company phone", it.companyPhone)
        put("Foreman", it.foremanName)
        put("Foreman phone", it.foremanPhone)
        put("Vehicle", if (it.noVehicle) "No vehicle" else it.vehicleRegistration)
        put("Crew including foreman", it.crewCount.toString())
        put("Where working", it.whereWorking)
        put("Work performing", it.workDescription)
        put("Foreman photograph", photoValue(it.portrait))
        put("Document photograph", photoValue(it.document))
    }
    record.key?.let {
        put("Key number", it.keyNumber)
        put("Lock / door / area", it.lockDescription)
        put("Issued to", it.recipient)
        put("Purpose", it.purpose)
        put("Key photograph", photoValue(it.photo))
    }
    put("Opening time", timeText(record.openedAt))
    put("Opening officer company number", record.openingOfficer.companyNumber)
    put("Opening officer name", record.openingOfficer.fullName)
    record.closedAt?.let { put("Closing time", timeText(it)) }
    record.closingOfficer?.let {
        put("Closing officer company number", it.companyNumber)
        put("Closing officer name", it.fullName)
    }
}

fun changedFields(before: Map<String, String>, after: Map<String, String>): List<Triple<String, String, String>> =
    (before.keys + after.keys).distinct().mapNotNull { key ->
        val old = before[key].orEmpty()
        val new = after[key].orEmpty()
        // A key missing from one side compares as empty text, so a field that appears with an
        // empty value reports no change. Each differing key appears once, with the old value and
        // then the new one.
        if (old != new) Triple(key, old, new) else null
    }
