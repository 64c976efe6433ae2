/*
 * Room table of photo records holding file name, kind, metadata and a SHA-256 string.
 */
package za.co.nortetro.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A photo may optionally link to a foreman and to a record; both link columns are nullable and
 * indexed for lookups.
 */
@Entity(tableName = "photos", indices = [Index("ownerForemanId"), Index("boundRecordId")])
data class PhotoEntity(
    @PrimaryKey val id: String,
    val fileName: String,
    val kind: String,
    val metadata: String,
    val sha256: String,
    val ownerForemanId: String?,
    val boundRecordId: String?
)
