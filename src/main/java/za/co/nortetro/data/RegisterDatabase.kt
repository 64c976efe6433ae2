/*
 * Builds the register's Room database and guards its rows with SQLite triggers. open wires in the
 * shared open-helper factory, the 1-to-2 migration and a callback. Both the callback and the
 * migration call installIntegrity, whose CREATE IF NOT EXISTS statements give new, upgraded and
 * already opened databases the same triggers. The triggers forbid deleting records, revisions and
 * photos, and forbid changing revisions and photos. A record may change only by a close, or by a
 * correction whose revision row is inserted before the record update.
 */
package za.co.nortetro.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

@Database(
    entities = [
        CompanyEntity::class,
        OfficerEntity::class,
        ForemanEntity::class,
        RecordEntity::class,
        RevisionEntity::class,
        PhotoEntity::class,
        SettingsEntity::class
    ],
    version = 2,
    exportSchema = true
)
abstract class RegisterDatabase : RoomDatabase() {
    abstract fun dao(): RegisterDao

    companion object {
        private const val DATABASE_NAME = "site-register.db"
        /**
         * One factory instance is reused by every open call.
         */
        val PRESERVING_FACTORY: SupportSQLiteOpenHelper.Factory = PreservingOpenHelperFactory()

        /**
         * Uses the application context so the database does not keep a shorter-lived context; each
         * call builds a new database instance.
         */
        fun open(context: Context): RegisterDatabase =
            Room.databaseBuilder(context.applicationContext, RegisterDatabase::class.java, DATABASE_NAME)
                .openHelperFactory(PRESERVING_FACTORY)
                .addMigrations(MIGRATION_1_2)
                .addCallback(INTEGRITY_CALLBACK)
                .build()

        // Forward-only: adds the revision-snapshot change history.
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The composite key allows one revision per number per record, and RESTRICT
                // refuses to delete a record that still has revisions.
                db.execSQL("CREATE TABLE IF NOT EXISTS `record_revisions` (`recordId` TEXT NOT NULL, `number` INTEGER NOT NULL, `editedAt` INTEGER NOT NULL, `reason` TEXT NOT NULL, `beforeSnapshot` TEXT NOT NULL, `afterSnapshot` TEXT NOT NULL, `snapshot` TEXT NOT NULL, PRIMARY KEY(`recordId`, `number`), FOREIGN KEY(`recordId`) REFERENCES `register_records`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT)")
                // Room does not run onCreate for an upgraded database, so the triggers are
                // installed here as well.
                installIntegrity(db)
            }
        }

        /**
         * onCreate runs only when the database file is first made; onOpen runs on every open,
         * after any migration.
         */
        val INTEGRITY_CALLBACK: RoomDatabase.Callback = object : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                installIntegrity(db)
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // FULL makes SQLite sync to disk at each commit, trading speed for the durability
                // of saved entries on power loss.
                db.execSQL("PRAGMA synchronous=FULL")
                installIntegrity(db)
            }
        }

        /**
         * Installs the triggers. The revision insert check, defined below the photo triggers,
         * requires number to equal the record's current revision plus one and beforeSnapshot to
         * equal the record's current snapshot. It also requires a non-blank reason and an editedAt
         * no earlier than openedAt.
         */
        private fun installIntegrity(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TRIGGER IF NOT EXISTS revisions_no_update BEFORE UPDATE ON record_revisions BEGIN SELECT RAISE(ABORT, 'Change history is permanent'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS revisions_no_delete BEFORE DELETE ON record_revisions BEGIN SELECT RAISE(ABORT, 'Change history is permanent'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS records_no_delete BEFORE DELETE ON register_records BEGIN SELECT RAISE(ABORT, 'Saved records are permanent'); END")
            // Photos are immutable once stored.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS photos_no_update BEFORE UPDATE ON photos BEGIN SELECT RAISE(ABORT, 'Photo versions are immutable'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS photos_no_delete BEFORE DELETE ON photos BEGIN SELECT RAISE(ABORT, 'Photo versions are permanent'); END")
            // Immutable forms: only the exact create/correct/close transitions are legal.
            db.execSQL(
                """CREATE TRIGGER IF NOT EXISTS revisions_validate_insert BEFORE INSERT ON record_revisions BEGIN
                SELECT CASE WHEN NOT EXISTS (SELECT 1 FROM register_records WHERE id=NEW.recordId AND revision+1=NEW.number AND snapshot=NEW.beforeSnapshot) OR length(trim(NEW.reason))=0 OR NEW.editedAt < (SELECT openedAt FROM register_records WHERE id=NEW.recordId)
                THEN RAISE(ABORT, 'Invalid change history sequence') END;
                END""".trimIndent()
            )
            // A new record must start open at revision 0 and version 0, with a non-blank siteName
            // and a positive openedAt. A KEY record needs a non-empty keyNormalized copied into
            // activeKey, and a CONTRACTOR record leaves both null.
            db.execSQL(
                """CREATE TRIGGER IF NOT EXISTS records_validate_insert BEFORE INSERT ON register_records BEGIN
                SELECT CASE WHEN NEW.kind NOT IN ('CONTRACTOR','KEY') OR NEW.revision != 0 OR NEW.version != 0 OR NEW.closedAt IS NOT NULL OR length(trim(NEW.siteName))=0 OR NEW.openedAt<=0 OR (NEW.kind='KEY' AND (NEW.keyNormalized IS NULL OR length(NEW.keyNormalized)=0 OR NEW.activeKey IS NOT NEW.keyNormalized)) OR (NEW.kind='CONTRACTOR' AND (NEW.activeKey IS NOT NULL OR NEW.keyNormalized IS NOT NULL))
                THEN RAISE(ABORT, 'Invalid new record') END;
                END""".trimIndent()
            )
            // Every update keeps id, kind, siteName and openedAt, and raises version by exactly
            // one. It never moves a closedAt once set, nor puts one before openedAt. An open KEY
            // keeps activeKey equal to keyNormalized, and a closed one clears it. The change is
            // then either a correction (revision plus one, closedAt unchanged, matching revision
            // row already stored) or a close (same revision, sets closedAt, keeps companyId,
            // foremanId and keyNormalized). Example: a record at revision 2, version 5 is
            // corrected by inserting revision 3, then updating to revision 3, version 6.
            db.execSQL(
                """CREATE TRIGGER IF NOT EXISTS records_validate_update BEFORE UPDATE ON register_records BEGIN
                SELECT CASE WHEN NEW.id IS NOT OLD.id OR NEW.kind IS NOT OLD.kind OR NEW.siteName IS NOT OLD.siteName OR NEW.openedAt IS NOT OLD.openedAt OR NEW.version != OLD.version+1 OR (OLD.closedAt IS NOT NULL AND NEW.closedAt IS NOT OLD.closedAt) OR (NEW.closedAt IS NOT NULL AND NEW.closedAt < NEW.openedAt)
                THEN RAISE(ABORT, 'Record lifecycle and event times are protected') END;
                SELECT CASE WHEN (NEW.kind='KEY' AND ((NEW.closedAt IS NULL AND NEW.activeKey IS NOT NEW.keyNormalized) OR (NEW.closedAt IS NOT NULL AND NEW.activeKey IS NOT NULL))) OR (NEW.kind='CONTRACTOR' AND (NEW.activeKey IS NOT NULL OR NEW.keyNormalized IS NOT NULL))
                THEN RAISE(ABORT, 'Invalid key availability') END;
                SELECT CASE WHEN NOT (
                    (NEW.revision=OLD.revision+1 AND NEW.closedAt IS OLD.closedAt AND EXISTS (SELECT 1 FROM record_revisions WHERE recordId=OLD.id AND number=NEW.revision AND beforeSnapshot=OLD.snapshot AND afterSnapshot=NEW.snapshot))
                    OR (NEW.revision=OLD.revision AND OLD.closedAt IS NULL AND NEW.closedAt IS NOT NULL AND NEW.companyId IS OLD.companyId AND NEW.foremanId IS OLD.foremanId AND NEW.keyNormalized IS OLD.keyNormalized)
                ) THEN RAISE(ABORT, 'Corrections require complete change history') END;
                END""".trimIndent()
            )
        }
    }
}
