package za.co.nortetro.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key keeps revision numbers unique per record. Deleting a record deletes its
 * revisions.
 */
@Entity(
    tableName = "revisions",
    primaryKeys = ["recordId", "number"],
    foreignKeys = [ForeignKey(
        entity = RecordEntity::class,
        parentColumns = ["id"],
        childColumns = ["recordId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("editedAt")]
)
data class RevisionEntity(
    val recordId: String,
    val number: Int,
    val editedAt: Long,
    val reason: String,
    val beforeSnapshot: String,
    val afterSnapshot: String,
    @ColumnInfo(defaultValue = "") val snapshot: String
)
