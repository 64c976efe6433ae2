/*
 * Declares the Room queries for the site register. Flow queries stream sorted companies, foremen,
 * officers, records and the settings row to observers. Suspend queries fetch single rows or a
 * record's revisions. Writes upsert reference data, while records, revisions and photos are
 * inserted with ABORT, so a duplicate key throws.
 */
package za.co.nortetro.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface RegisterDao {
    @Query("SELECT * FROM companies ORDER BY name") fun observeCompanies(): Flow<List<CompanyEntity>>
    @Query("SELECT * FROM foremen ORDER BY name") fun observeForemen(): Flow<List<ForemanEntity>>
    @Query("SELECT * FROM officers ORDER BY displayName") fun observeOfficers(): Flow<List<OfficerEntity>>
    /**
     * Newest first; id DESC orders records opened at the same instant, so the list order stays
     * stable.
     */
    @Query("SELECT * FROM register_records ORDER BY openedAt DESC, id DESC") fun observeRecords(): Flow<List<RecordEntity>>
    /**
     * Settings live in one row with id 1, so the Flow emits null until that row is upserted.
     */
    @Query("SELECT * FROM company_settings WHERE id = 1") fun observeSettings(): Flow<SettingsEntity?>

    @Query("SELECT * FROM register_records WHERE id = :id") suspend fun record(id: String): RecordEntity?
    @Query("SELECT * FROM photos WHERE id = :id") suspend fun photo(id: String): PhotoEntity?
    @Query("SELECT * FROM photos WHERE fileName = :fileName") suspend fun photoByFile(fileName: String): PhotoEntity?
    @Query("SELECT * FROM companies WHERE id = :id LIMIT 1") suspend fun company(id: String): CompanyEntity?
    @Query("SELECT * FROM foremen WHERE id = :id LIMIT 1") suspend fun foreman(id: String): ForemanEntity?
    @Query("SELECT * FROM company_settings WHERE id = 1 LIMIT 1") suspend fun settings(): SettingsEntity?
    @Query("SELECT * FROM record_revisions WHERE recordId = :id ORDER BY number") suspend fun history(id: String): List<RevisionEntity>
    /**
     * Latest KEY record for the normalized number, whether it is open or closed.
     */
    @Query("SELECT * FROM register_records WHERE kind = 'KEY' AND keyNormalized = :number ORDER BY openedAt DESC LIMIT 1")
    suspend fun lastKey(number: String): RecordEntity?
    @Query("SELECT * FROM register_records WHERE kind = 'CONTRACTOR' AND companyId = :companyId ORDER BY openedAt DESC LIMIT 1")
    suspend fun lastCompanyVisit(companyId: String): RecordEntity?
    @Query("SELECT * FROM register_records WHERE kind = 'KEY' AND keyNormalized = :number AND id != :excluding AND closedAt IS NULL LIMIT 1")
    suspend fun activeKey(number: String, excluding: String): RecordEntity?

    @Upsert suspend fun upsertCompany(company: CompanyEntity)
    @Upsert suspend fun upsertOfficer(officer: OfficerEntity)
    @Upsert suspend fun upsertSettings(settings: SettingsEntity)
    @Upsert suspend fun upsertForeman(foreman: ForemanEntity)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertRecord(record: RecordEntity)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertRevision(revision: RevisionEntity)
    /**
     * Returns the count of rows changed, so 0 means no row had that primary key; a change the
     * database triggers reject throws instead.
     */
    @Update(onConflict = OnConflictStrategy.ABORT) suspend fun updateRecord(record: RecordEntity): Int
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertPhoto(photo: PhotoEntity)
}
