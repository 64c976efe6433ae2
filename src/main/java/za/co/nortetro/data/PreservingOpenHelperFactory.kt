/*
 * Builds a framework SQLite open helper whose callback forwards every step to the callback in the
 * incoming configuration, except that open errors and corruption surface as an exception. The
 * incoming configuration is rebuilt around the new callback, copying the context, name and
 * backup-directory setting, and the result is handed to the standard framework factory.
 */
package za.co.nortetro.data

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/**
 * Wraps the original callback so that open failures and corruption raise
 * [DatabaseUnavailableException] instead of letting the database file be deleted.
 */
class PreservingOpenHelperFactory : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val original = configuration.callback
        // The original version is reused so that create, upgrade and downgrade decisions stay the
        // same.
        val preserving = object : SupportSQLiteOpenHelper.Callback(original.version) {
            override fun onConfigure(db: SupportSQLiteDatabase) = original.onConfigure(db)
            override fun onCreate(db: SupportSQLiteDatabase) = original.onCreate(db)
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
                original.onUpgrade(db, oldVersion, newVersion)
            override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
                original.onDowngrade(db, oldVersion, newVersion)
            // Any Exception from the original open handler is wrapped and kept as the cause.
            override fun onOpen(db: SupportSQLiteDatabase) {
                try {
                    original.onOpen(db)
                } catch (error: Exception) {
                    throw DatabaseUnavailableException(error)
                }
            }
            // Nothing is forwarded here, so the original callback's corruption handling never
            // runs.
            override fun onCorruption(db: SupportSQLiteDatabase) = throw DatabaseUnavailableException()
        }
        // Recovery may not discard data; settings not copied here take the builder's defaults.
        val safeConfiguration = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(preserving)
            .noBackupDirectory(configuration.useNoBackupDirectory)
            .allowDataLossOnRecovery(false)
            .build()
        return FrameworkSQLiteOpenHelperFactory().create(safeConfiguration)
    }
}
