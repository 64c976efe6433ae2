/*
 * Serializable foreman contact record, with an optional document photo reference and a recent
 * company.
 */
package za.co.nortetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class ForemanProfile(
    val id: String,
    val name: String,
    val phone: String,
    val document: PhotoRef?,
    val recentCompany: String = "",
)
