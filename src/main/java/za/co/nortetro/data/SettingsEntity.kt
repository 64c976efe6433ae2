/*
 * Room table row for site settings; the default id of 1 addresses one fixed row.
 */
package za.co.nortetro.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "company_settings")
data class SettingsEntity(
    @PrimaryKey val id: Int = 1,
    val siteName: String = "",
    val pageSize: Int = 20
)
