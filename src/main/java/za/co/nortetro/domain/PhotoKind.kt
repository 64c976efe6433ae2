package za.co.nortetro.domain

import kotlinx.serialization.Serializable

/** The kind of a photo. */
@Serializable
enum class PhotoKind {
    /**
     * Serialized by constant name, so renaming one breaks decoding of earlier output.
     */
    PORTRAIT,
    DOCUMENT,
    KEY,
}
