/*
 * Room table of foremen with an optional document and the most recent company name.
 */
package za.co.nortetro.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique phone index rejects a second foreman with an existing phone; document is indexed but
 * not unique.
 */
@Entity(tableName = "foremen", indices = [Index(value = ["phone"], unique = true), Index("document")])
data class ForemanEntity(
    @PrimaryKey val id: String,
    val name: String,
    val phone: String,
    val document: String?,
    val recentCompany: String
)
