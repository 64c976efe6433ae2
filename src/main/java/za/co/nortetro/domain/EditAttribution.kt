/*
 * Serializable record of an edit's time, officer, reason and offset string.
 */
package za.co.nortetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class EditAttribution(
    val at: Long,
    val officer: Officer,
    val reason: String,
    val offset: String = "+02:00",
)
