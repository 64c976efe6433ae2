/*
 * Serializable company record holding an id, a name and a phone.
 */
package za.co.nortetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class CompanyProfile(
    val id: String,
    val name: String,
    val phone: String,
)
