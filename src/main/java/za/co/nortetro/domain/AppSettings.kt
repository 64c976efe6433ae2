/*
 * Serializable settings record: a site name and a page size defaulting to 20.
 */
package za.co.nortetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val siteName: String = "",
    val pageSize: Int = 20,
)
