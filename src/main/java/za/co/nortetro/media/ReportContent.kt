/*
 * Builds the plain-text summary of a register record, either a contractor visit or a key issue,
 * together with the caption text for each saved photograph. summary writes a header, the details
 * for the record's kind, its opening and closing times and officers, an optional amendment
 * section, one heading and photoDescription block per photo, and a closing note on time sources.
 * The officer and duration helpers keep those repeated lines consistent. Timestamps are Long
 * values passed to captureTime, and duration treats them as milliseconds.
 */
package za.co.nortetro.media

import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.PhotoKind
import za.co.nortetro.domain.PhotoRef
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RegisterRecord

object ReportContent {
    /**
     * The header carries an "AMENDED - " prefix whenever revision is above zero, so a first save
     * at revision 0 shows only the kind and status.
     */
    fun summary(record: RegisterRecord): String = buildString {
        val isContractor = record.kind == RecordKind.CONTRACTOR
        val kind = if (isContractor) "CONTRACTOR ${record.status}" else "KEY ${record.status}"
        appendLine("SITE REGISTER")
        appendLine(if (record.revision > 0) "AMENDED - $kind" else kind)
        appendLine("Site: ${record.siteName}")
        appendLine("Record reference: ${record.id}")
        appendLine("Status: ${record.status}")
        appendLine("Revision: ${record.revision}")
        appendLine()
        if (isContractor) {
            // requireNotNull throws IllegalArgumentException with this message when a contractor
            // record has no visit details, so no partial summary is returned.
            val v = requireNotNull(record.visit) { "The saved contractor details are unavailable." }
            appendLine("Company: ${v.companyName}")
            appendLine("Company phone: ${v.companyPhone}")
            appendLine("Foreman: ${v.foremanName}")
            appendLine("Foreman phone: ${v.foremanPhone}")
            appendLine("Vehicle: ${if (v.noVehicle) "No vehicle" else v.vehicleRegistration}")
            appendLine("Number of Crew Including Foreman: ${v.crewCount}")
            appendLine("Where working: ${v.whereWorking}")
            appendLine("Work description: ${v.workDescription}")
            appendLine()
            appendLine("Arrival: ${captureTime(record.openedAt)} SAST")
            officer("Booked on by", record.openingOfficer)
            val close = record.closedAt
            // A null closedAt means the record is still open, so the closing officer and duration
            // lines are left out.
            if (close != null) {
                appendLine("Departure: ${captureTime(close)} SAST")
                officer("Booked off by", record.closingOfficer)
                appendLine("Duration: ${duration(record.openedAt, close)}")
            } else appendLine("Departure: Still on site")
        } else {
            // Key records need their key details in the same way that contractor records need
            // their visit details.
            val key = requireNotNull(record.key) { "The saved key details are unavailable." }
            appendLine("Key number: ${key.keyNumber}")
            appendLine("Lock / door / area: ${key.lockDescription}")
            appendLine("Issued to: ${key.recipient}")
            appendLine("Purpose: ${key.purpose}")
            appendLine()
            appendLine("Issued: ${captureTime(record.openedAt)} SAST")
            officer("Issued by", record.openingOfficer)
            val close = record.closedAt
            if (close != null) {
                appendLine("Returned: ${captureTime(close)} SAST")
                officer("Received back by", record.closingOfficer)
                appendLine("Duration: ${duration(record.openedAt, close)}")
                appendLine("Issued-to name identifies the original recipient; it does not identify who physically returned the key.")
            } else appendLine("Return: Outstanding")
        }
        // The amendment section appears only for revision above zero. If latestEdit is null, a
        // fallback line is written in place of the edit's time, officer and reason.
        if (record.revision > 0) {
            appendLine()
            appendLine("AMENDMENT")
            record.latestEdit?.let { edit ->
                appendLine("Latest edit: ${captureTime(edit.at)} SAST")
                officer("Editing officer", edit.officer)
                appendLine("Edit reason: ${edit.reason}")
            } ?: appendLine("Latest edit attribution is unavailable. Check the saved change history.")
            appendLine("Current saved revision; earlier shared messages remain unchanged.")
        }
        appendLine()
        appendLine("PHOTOGRAPHS - SAVED VERSIONS")
        // The when over kind picks a heading for each photo, and photos are listed in the order
        // the record holds them.
        record.photos.forEach { photo ->
            appendLine(when (photo.kind) { PhotoKind.PORTRAIT -> "Foreman photograph"; PhotoKind.DOCUMENT -> "ID / driving licence / passport"; PhotoKind.KEY -> "Key photograph" })
            appendLine(photoDescription(photo, record.openedAt, record.revision > 0))
        }
        // append rather than appendLine is used here, so the summary ends without a trailing
        // newline.
        append("Device-recorded times; not independently verified. Site timezone: Africa/Johannesburg.")
    }

    /**
     * The replacement note takes priority over the document note. For example, a DOCUMENT photo
     * captured after openedAt on an amended record gets only the replacement sentence.
     */
    fun photoDescription(photo: PhotoRef, openedAt: Long, amended: Boolean): String = buildString {
        append("Captured: ${captureTime(photo.capturedAt)} SAST (original offset ${photo.offset})")
        append("\nPhoto version: ${photo.id}")
        if (photo.capturedAt > openedAt && amended) append("\nReplacement photograph captured as a later correction; original event times are unchanged.")
        else if (photo.kind == PhotoKind.DOCUMENT) append("\nOriginal document capture time retained; this document may predate the visit.")
    }

    /**
     * A null officer prints "Not recorded" on both the company number line and the name line.
     */
    private fun StringBuilder.officer(label: String, value: Officer?) {
        appendLine("$label company number: ${value?.companyNumber ?: "Not recorded"}")
        appendLine("$label full name: ${value?.fullName ?: "Not recorded"}")
    }

    /**
     * Integer division drops partial seconds. For example, from 0 to 3,725,900 gives 3725 s, shown
     * as "1 h 2 min 5 s". A closing time earlier than the opening time gives a text notice instead
     * of a negative value.
     */
    private fun duration(from: Long, to: Long): String {
        if (to < from) return "Unavailable - device clock conflict"
        val seconds = (to - from) / 1000
        return "${seconds / 3600} h ${seconds % 3600 / 60} min ${seconds % 60} s"
    }
}
