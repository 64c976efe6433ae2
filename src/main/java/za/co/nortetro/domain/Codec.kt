/*
 * Converts register records, drafts, revisions and photo references to and from JSON text through
 * one shared configured Json instance; each encode function has a matching decode that uses the
 * same type's generated serializer.
 */
package za.co.nortetro.domain

import kotlinx.serialization.json.Json

object Codec {
    private val json = Json {
        // Writes fields even when they equal their defaults, so the encoded text carries every
        // value explicitly.
        encodeDefaults = true
        // Decoding skips keys the target type doesn't declare instead of throwing.
        ignoreUnknownKeys = true
    }

    fun encodeRecord(value: RegisterRecord): String =
        json.encodeToString(RegisterRecord.serializer(), value)
    fun decodeRecord(value: String): RegisterRecord =
        json.decodeFromString(RegisterRecord.serializer(), value)

    fun encodeDraft(value: RecordDraft): String =
        json.encodeToString(RecordDraft.serializer(), value)
    fun decodeDraft(value: String): RecordDraft =
        json.decodeFromString(RecordDraft.serializer(), value)

    fun encodeRevision(value: RecordRevision): String =
        json.encodeToString(RecordRevision.serializer(), value)
    fun decodeRevision(value: String): RecordRevision =
        json.decodeFromString(RecordRevision.serializer(), value)

    fun encodePhoto(value: PhotoRef): String =
        json.encodeToString(PhotoRef.serializer(), value)
    fun decodePhoto(value: String): PhotoRef =
        json.decodeFromString(PhotoRef.serializer(), value)
}
