package za.co.nortetro.domain

import kotlinx.serialization.Serializable

/** Key details. */
@Serializable
data class KeyData(
    val keyNumber: String = "",
    val lockDescription: String = "",
    val recipient: String = "",
    val purpose: String = "",
    /** Photo, if any. */
    val photo: PhotoRef? = null,
)
