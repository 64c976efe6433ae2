package za.co.nortetro.domain

import kotlinx.serialization.Serializable

/** Everything captured for a visit. */
@Serializable
data class VisitData(
    val companyId: String? = null,
    val companyName: String = "",
    val companyPhone: String = "",
    val foremanId: String? = null,
    val foremanName: String = "",
    val foremanPhone: String = "",
    val vehicleRegistration: String = "",
    val noVehicle: Boolean = false,
    val crewCount: Int = 1,
    val whereWorking: String = "",
    val workDescription: String = "",
    val portrait: PhotoRef? = null,
    val document: PhotoRef? = null,
)
