package za.co.nortetro.domain

import kotlinx.serialization.Serializable

/**
 * A record in the middle of being filled in.
 */
@Serializable
data class RecordDraft(
    val id: String,
    val kind: RecordKind,
    val visit: VisitData = VisitData(),
    val key: KeyData = KeyData(),
    val officer: Officer = Officer(),
    val closingOfficer: Officer? = null,
)
