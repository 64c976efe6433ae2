/*
 * Holds one serializable register entry, either a contractor visit or a key issue, which stays
 * open until closedAt is set; status and photos are derived from kind and that closure.
 */
package za.co.nortetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRecord(
    val id: String,
    val kind: RecordKind,
    val siteName: String,
    val openedAt: Long,
    val closedAt: Long? = null,
    val openingOfficer: Officer,
    val closingOfficer: Officer? = null,
    val visit: VisitData? = null,
    val key: KeyData? = null,
    val revision: Int = 0,
    val version: Int = 0,
    val latestEdit: EditAttribution? = null,
    // Offsets in the "+HH:mm" form; closedOffset defaults to null while the record is open.
    val openedOffset: String = "+02:00",
    val closedOffset: String? = if (closedAt != null) "+02:00" else null,
) {
    /**
     * Recomputed on each read, so a key record with closedAt null reads "ISSUED" and, once closed,
     * "RETURNED".
     */
    val status: String
        get() = when (kind) {
            RecordKind.CONTRACTOR -> if (closedAt == null) "ON SITE" else "OFF SITE"
            RecordKind.KEY -> if (closedAt == null) "ISSUED" else "RETURNED"
        }

    /**
     * Only the data matching kind counts; nulls are dropped, so a contractor record without visit
     * yields an empty list.
     */
    val photos: List<PhotoRef>
        get() = when (kind) {
            RecordKind.CONTRACTOR -> listOfNotNull(visit?.portrait, visit?.document)
            RecordKind.KEY -> listOfNotNull(key?.photo)
        }
}
