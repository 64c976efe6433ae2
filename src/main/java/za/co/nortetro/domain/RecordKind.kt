package za.co.nortetro.domain

import kotlinx.serialization.Serializable

/** Kinds of record a draft can hold. */
@Serializable
enum class RecordKind { CONTRACTOR, KEY }
