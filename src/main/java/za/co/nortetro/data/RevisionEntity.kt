package za.co.nortetro.data

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * The composite key keeps revision numbers unique per record. A record that has revisions
 * can't be deleted.
 */
@Entity(
    tableName = "record_revisions",
    primaryKeys = ["recordId", "number"],
    foreignKeys = [ForeignKey(
        entity = RecordEntity::class,
        parentColumns = ["id"],
        childColumns = ["recordId"],
        onDelete = ForeignKey.RESTRICT
    )]
)
data class RevisionEntity(
    val recordId: String,
    val number: Int,
    val editedAt: Long,
    val reason: String,
    val beforeSnapshot: String,
    val afterSnapshot: String,
    val snapshot: String
)
