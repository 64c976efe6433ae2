package za.co.nortetro.domain

import kotlinx.serialization.Serializable

/** An officer identified by company number and name. */
@Serializable
data class Officer(
    val companyNumber: String = "",
    val fullName: String = "",
)
