package za.co.nortetro.ui

import java.util.UUID

import za.co.nortetro.domain.RegisterRecord

/**
 * A one-shot share request, keyed by [token] so re-requesting the same record still
 * re-triggers. [photographs] asks for the images to be included.
 */
data class ShareRequest(
    val token: String = UUID.randomUUID().toString(),
    val record: RegisterRecord,
    val photographs: Boolean = false,
)
