/*
 * Exercises RegisterRepository against a Robolectric SQLite database: saving records with
 * photographs, refusing a duplicate key loan, closing, amending with history, settings and
 * officers, and upgrading a file rolled back to schema version 1. Most tests first save site
 * settings through saveSite and build records from the drafts in TestSupport. The repository's
 * clock reads the mutable now field, so a test adds to it before the call whose timestamp it
 * checks.
 */
package za.co.nortetro

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import za.co.nortetro.data.RegisterRepository
import za.co.nortetro.data.closeRecord
import za.co.nortetro.domain.AppSettings
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.RecordDraft
import za.co.nortetro.domain.ValidationException
import za.co.nortetro.media.ReportContent

@RunWith(AndroidJUnit4::class)
class RepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var now = System.currentTimeMillis()
    /**
     * Lazy, so the database opens on first use; the version 1 test depends on this, rewriting the
     * file before its first touch of repository.
     */
    private val repository by lazy { RegisterRepository(context, clock = { now }) }

    @Test
    fun savesVisitAndLoanWithPhotosAndKeepsCompanyAndForeman() = runBlocking {
        repository.saveSite()
        val visit = repository.saveNew(contractorDraft(context, "visit-1"))
        val loan = repository.saveNew(keyDraft(context, "loan-1"))

        assertEquals("ON SITE", visit.status)
        assertEquals("ISSUED", loan.status)
        assertEquals("Nortetro Gate 1", visit.siteName)
        assertEquals(listOf(visit, loan).map { it.id }.toSet(), repository.records.first().map { it.id }.toSet())
        // The visit carries a portrait and a document photograph and the loan one key photograph,
        // so all 3 stored files must be non-empty.
        assertEquals(3, (visit.photos + loan.photos).count { context.filesDir.resolve(it.fileName).length() > 0 })
        val company = repository.companies.first().single()
        assertEquals("Acme Electrical", company.name)
        assertEquals("Sipho Dlamini", repository.lastForeman(company.id)?.name)
    }

    @Test
    fun secondLoanOfAnIssuedKeyIsRefusedAndLeavesNothingBehind() = runBlocking {
        repository.saveSite()
        repository.saveNew(keyDraft(context, "loan-1", "K-17"))
        // The same key as K-17 with spaces and lower case; the refusal below shows key numbers are
        // compared after trimming and ignoring case.
        val second = keyDraft(context, "loan-2", " k-17 ")

        val refused = assertThrows(ValidationException::class.java) { runBlocking { repository.saveNew(second) } }

        assertEquals(setOf("keyNumber"), refused.errors.keys)
        assertNull(repository.record("loan-2"))
        // The photograph taken for the refused draft must not be left in the photo table either.
        assertNull(repository.dao.photo(second.key.photo!!.id))
    }

    @Test
    fun closingKeepsTheRevisionAndStampsTheDeviceTime() = runBlocking {
        repository.saveSite()
        val visit = repository.saveNew(contractorDraft(context, "visit-1"))
        repository.saveNew(keyDraft(context, "loan-1"))
        // 3,930,000 ms is 65 min 30 s, which the report must print as 1 h 5 min 30 s.
        now += 3_930_000

        val off = closeRecord(receiver, repository, visit.id, visit.version)
        val returned = closeRecord(receiver, repository, "loan-1", 0)

        assertEquals("OFF SITE" to "RETURNED", off.status to returned.status)
        // Closing is not a correction: the revision stays 0 and no history row is written.
        assertEquals(listOf(0, 0), listOf(off.revision, returned.revision))
        assertEquals(now, repository.record(visit.id)?.closedAt)
        assertEquals(receiver, repository.record("loan-1")?.closingOfficer)
        assertTrue(repository.history(visit.id).isEmpty())
        val report = ReportContent.summary(off)
        assertTrue(report, "Duration: 1 h 5 min 30 s" in report)
        assertFalse(report, "AMENDED" in report)
        repository.saveNew(keyDraft(context, "loan-2"))
        val again = assertThrows(ValidationException::class.java) {
            runBlocking { closeRecord(receiver, repository, visit.id, off.version) }
        }
        // A second close is refused as a form-level error, even when given the closed record's own
        // current version.
        assertEquals("This record has already been completed", again.errors["_form"])
    }

    @Test
    fun correctionMakesRevisionOneWithOneHistoryRowAndNothingCanBeDeleted() = runBlocking {
        repository.saveSite()
        val visit = repository.saveNew(contractorDraft(context, "visit-1"))
        now += 60_000
        // Only whereWorking changes, from Block B roof to Block C; the draft gets its own id and
        // keeps the opening officer.
        val draft = RecordDraft("edit-1", visit.kind, visit.visit!!.copy(whereWorking = "Block C"), officer = visit.openingOfficer)

        val amended = repository.editRecord(visit.id, visit.version, draft, receiver, "Wrong block")

        assertEquals(1, amended.revision)
        val history = repository.history(visit.id).single()
        assertEquals("Block B roof", history.before.visit?.whereWorking)
        // The history row keeps the record as it was before and the amended record exactly as
        // stored.
        assertEquals(amended, history.after)
        assertTrue(ReportContent.summary(amended).contains("AMENDED - CONTRACTOR ON SITE"))
        val db = repository.database.openHelper.writableDatabase
        // Raw deletes bypass the repository, so it is the schema itself that must reject removing
        // a record or its history.
        assertThrows(SQLiteException::class.java) { db.execSQL("DELETE FROM register_records WHERE id = ?", arrayOf(visit.id)) }
        assertThrows(SQLiteException::class.java) { db.execSQL("DELETE FROM record_revisions WHERE recordId = ?", arrayOf(visit.id)) }
        assertEquals(amended, repository.record(visit.id))
    }

    @Test
    fun settingsAndOfficersSaveAndReadBack() = runBlocking {
        val blank = assertThrows(ValidationException::class.java) { runBlocking { repository.saveSettings(AppSettings(" ", 20)) } }
        assertEquals(setOf("siteName"), blank.errors.keys)
        repository.saveSettings(AppSettings("Site A", 50))
        assertEquals(AppSettings("Site A", 50), repository.settings.first())

        val unnamed = assertThrows(ValidationException::class.java) { runBlocking { repository.saveOfficer(Officer("", " ")) } }
        // Both blank fields are reported at once, each keyed by its field path.
        assertEquals(setOf("officer.companyNumber", "officer.fullName"), unnamed.errors.keys)
        repository.saveOfficer(Officer(" SO-7 ", "Ann Naidoo "))
        // Fields are trimmed before the officer is stored.
        assertEquals(listOf(Officer("SO-7", "Ann Naidoo")), repository.officers.first())
    }

    @Test
    fun versionOneRegisterOpensAfterTheUpgrade() = runBlocking {
        val old = RegisterRepository(context)
        old.saveSite()
        val visit = old.saveNew(contractorDraft(context, "visit-1"))
        old.database.close()
        // Rolls the file back to look like schema version 1, with every trigger and the revisions
        // table dropped and user_version set to 1, so the lazy repository must upgrade it on open.
        SQLiteDatabase.openDatabase(context.getDatabasePath("site-register.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'trigger'", null).use { cursor ->
                while (cursor.moveToNext()) db.execSQL("DROP TRIGGER ${cursor.getString(0)}")
            }
            db.execSQL("DROP TABLE record_revisions")
            db.version = 1
        }

        // The first touch of the lazy repository opens and upgrades the rolled-back file, and the
        // existing record must survive unchanged.
        assertEquals(listOf(visit), repository.records.first())
        now += 60_000
        val draft = RecordDraft("edit-1", visit.kind, visit.visit!!.copy(crewCount = 5), officer = visit.openingOfficer)
        // Editing works after the upgrade, and the single history row proves the revisions table
        // was recreated.
        assertEquals(1, repository.editRecord(visit.id, 0, draft, receiver, "Crew miscounted").revision)
        assertEquals(1, repository.history(visit.id).size)
    }
}
