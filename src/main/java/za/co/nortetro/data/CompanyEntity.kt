/*
 * Room table of companies keyed by a string id, with a name and phone.
 */
package za.co.nortetro.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "companies")
data class CompanyEntity(
    @PrimaryKey val id: String,
    val name: String,
    val phone: String
)
