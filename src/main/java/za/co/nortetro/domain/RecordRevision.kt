/*
 * Serializable record of one edit to a register record: both record states, the editor, the reason
 * and the edit time.
 */
package za.co.nortetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class RecordRevision(
    val recordId: String,
    val number: Int,
    val editedAt: Long,
    val editor: Officer,
    val reason: String,
    val before: RegisterRecord,
    val after: RegisterRecord,
    val offset: String = "+02:00",
)
