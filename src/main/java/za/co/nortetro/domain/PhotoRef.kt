/*
 * Serializable photo record: file name, kind, capture time and offset text.
 */
package za.co.nortetro.domain

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be omitted when constructing or decoding.
 */
@Serializable
data class PhotoRef(
    val id: String,
    val fileName: String,
    val kind: PhotoKind,
    val capturedAt: Long,
    val offset: String = "+02:00",
    val draftId: String = "",
)
