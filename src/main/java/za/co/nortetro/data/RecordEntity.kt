/*
 * Room table of register records, each with a site, open and optional close times, revision and
 * version counters, optional company and foreman links, and a snapshot string.
 */
package za.co.nortetro.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "register_records",
    indices = [
        Index(value = ["openedAt"]),
        Index(value = ["kind", "keyNormalized"]),
        Index(value = ["activeKey"], unique = true),
        Index(value = ["companyId"]),
        Index(value = ["foremanId"])
    ]
)
data class RecordEntity(
    @PrimaryKey val id: String,
    val kind: String,
    val siteName: String,
    val openedAt: Long,
    val closedAt: Long?,
    val revision: Int,
    val version: Int,
    val companyId: String?,
    val foremanId: String?,
    val keyNormalized: String?,
    val activeKey: String?,
    val snapshot: String
)
