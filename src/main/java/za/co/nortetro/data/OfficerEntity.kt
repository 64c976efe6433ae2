/*
 * Room table of officers keyed by company number.
 */
package za.co.nortetro.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "officers")
data class OfficerEntity(
    @PrimaryKey val companyNumber: String,
    @ColumnInfo(name = "displayName") val fullName: String
)
