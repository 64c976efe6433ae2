/*
 * Keeps a site register of contractor visits and key loans in a local database, where each record
 * row carries an encoded snapshot that the read flows and lookups decode back into domain objects.
 * Writes go through saveNew, closeRecord and editRecord, each wrapped in write, and each checks
 * its input with requireField, which throws a ValidationException keyed by form field. Closing and
 * editing compare an expected version with the stored one, append a revision holding the before
 * and after snapshots, then update the row. Photos must sit in the app's private photos directory.
 * They are hashed with SHA-256 and registered once, so a registered photo cannot pass as a fresh
 * capture and an altered file is caught by its changed hash.
 */
package za.co.nortetro.data

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import za.co.nortetro.domain.AppSettings
import za.co.nortetro.domain.Codec
import za.co.nortetro.domain.CompanyProfile
import za.co.nortetro.domain.EditAttribution
import za.co.nortetro.domain.ForemanProfile
import za.co.nortetro.domain.KeyData
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.PhotoKind
import za.co.nortetro.domain.PhotoRef
import za.co.nortetro.domain.RecordDraft
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RecordRevision
import za.co.nortetro.domain.RegisterRecord
import za.co.nortetro.domain.Validation
import za.co.nortetro.domain.ValidationException
import za.co.nortetro.domain.VisitData

/**
 * Free space and the clock are injected as lambdas. By default they read the usable space of the
 * app's files directory and the system time in milliseconds.
 */
class RegisterRepository(
    context: Context,
    internal val database: RegisterDatabase = RegisterDatabase.open(context),
    internal val availableSpace: () -> Long = { context.applicationContext.filesDir.usableSpace },
    internal val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Base directory that photo file names are resolved against in validatePrivatePhoto.
    private val filesDir = context.applicationContext.filesDir
    internal val dao = database.dao()

    // Only the snapshot column is decoded, so the domain record comes entirely from the encoded
    // copy and not from the other columns of the row.
    val records: Flow<List<RegisterRecord>> = dao.observeRecords()
        .map { it.map { record -> Codec.decodeRecord(record.snapshot) } }
    val companies: Flow<List<CompanyProfile>> = dao.observeCompanies()
        .map { it.map { company -> CompanyProfile(company.id, company.name, company.phone) } }
    val foremen: Flow<List<ForemanProfile>> = dao.observeForemen()
        .map { it.map { foreman -> foreman.profile() } }
    val officers: Flow<List<Officer>> = dao.observeOfficers()
        .map { it.map { officer -> Officer(companyNumber = officer.companyNumber, fullName = officer.fullName) } }
    // With no saved settings row, readers see an empty site name and a page size of 20.
    val settings: Flow<AppSettings> = dao.observeSettings().map { saved ->
        saved?.let { AppSettings(it.siteName, it.pageSize) } ?: AppSettings("", 20)
    }

    suspend fun record(id: String): RegisterRecord? = dao.record(id)?.let { Codec.decodeRecord(it.snapshot) }

    suspend fun history(id: String): List<RecordRevision> = dao.history(id).map { Codec.decodeRevision(it.snapshot) }

    // A draft id that is already stored is treated as a replay. The existing record is returned if
    // its kind matches, before the storage and draft checks run, so a repeated save still succeeds
    // when space is low.
    suspend fun saveNew(draft: RecordDraft): RegisterRecord = write(checkSpace = false) {
        val replay = dao.record(draft.id)
        if (replay != null) {
            requireField(replay.kind == draft.kind.name, "_form", "This draft reference is already used by a different record")
            return@write Codec.decodeRecord(replay.snapshot)
        }
        Validation.validateStorage(availableSpace())

        Validation.validateDraft(draft)
        // A new record is only ever opened here. Closing it is left to closeRecord.
        requireField(draft.closingOfficer == null, "_form", "New records require a separate booking-off or return action")

        requireField(draft.id.isNotBlank(), "_form", "This form needs a valid draft reference")
        val settings = dao.settings() ?: SettingsEntity()
        requireField(settings.siteName.isNotBlank(), "siteName", "Save the site name in Settings before creating a record")
        val timestamp = clock()
        // A zero or negative clock reading is refused, because every later time check compares
        // against openedAt.
        requireField(timestamp > 0, "_form", "Correct the device date and time before saving")

        val normalizedVisit = if (draft.kind == RecordKind.CONTRACTOR) {
            // A company or foreman id that is supplied must still exist. When none is supplied, a
            // new UUID is generated, so the upserts below create the profile.
            val savedCompany = draft.visit.companyId?.let { dao.company(it) ?: invalid("companyName", "Select the company again") }
            val savedForeman = draft.visit.foremanId?.let { dao.foreman(it) ?: invalid("foremanName", "Select the foreman again") }
            val companyId = savedCompany?.id ?: UUID.randomUUID().toString()
            val foremanId = savedForeman?.id ?: UUID.randomUUID().toString()
            // The portrait is registered with the draft id as its owning record, which is the id
            // the new record is stored under.
            validateFreshPhoto(draft.visit.portrait!!, PhotoKind.PORTRAIT, draft.id, timestamp, draft.id, expectedOwner = null, "portrait")
            validateDocument(
                draft.visit.document!!,
                draft.id,
                timestamp,
                foremanId,
                savedForeman?.document?.let { Codec.decodePhoto(it) },
                originalDocument = null,
                "document",
            )
            // The visit is stored with the resolved ids, so the record and the upserted company
            // and foreman rows share the same keys.
            draft.visit.copy(companyId = companyId, foremanId = foremanId)
        } else {
            null
        }
        val normalizedKey = if (draft.kind == RecordKind.KEY) {
            validateFreshPhoto(draft.key.photo!!, PhotoKind.KEY, draft.id, timestamp, draft.id, expectedOwner = null, "photo")
            // The record's own id is passed as the id to ignore. A clash with another open loan of
            // the same normalised key number fails here.
            ensureKeyAvailable(draft.key.keyNumber, draft.id)
            draft.key
        } else {
            null
        }
        val entity = RegisterRecord(
            id = draft.id,
            kind = draft.kind,
            siteName = settings.siteName,
            openedAt = timestamp,
            openingOfficer = draft.officer,
            visit = normalizedVisit,
            key = normalizedKey,
            openedOffset = offsetAt(timestamp),
        )
        dao.insertRecord(entity.toEntity())
        // Company and foreman profiles are upserted only after the record row, and the foreman
        // keeps the document just validated and the company name as its recent company.
        normalizedVisit?.let { visit ->
            val companyId = visit.companyId!!
            dao.upsertCompany(CompanyEntity(companyId, visit.companyName, visit.companyPhone))
            val foremanId = visit.foremanId!!
            dao.upsertForeman(
                ForemanEntity(
                    id = foremanId,
                    name = visit.foremanName,
                    phone = visit.foremanPhone,
                    document = Codec.encodePhoto(visit.document!!),
                    recentCompany = visit.companyName,
                ),
            )
        }
        entity
    }

    suspend fun closeRecord(
        id: String,
        officer: Officer,
        expectedVersion: Int,
    ): RegisterRecord = write {
        val entity = dao.record(id) ?: invalid("_form", "This record could not be found")
        val current = Codec.decodeRecord(entity.snapshot)
        requireField(current.version == expectedVersion, "_form", "This record changed on another screen. Open it again before continuing")
        requireField(current.closedAt == null, "_form", "This record has already been completed")
        Validation.validateOfficer(officer, "officer")
        val timestamp = clock()
        // The close time may not fall before any time already on the record, as given by
        // latestTime.
        requireField(timestamp >= latestTime(current), "_form", "Device time is earlier than the saved record. Correct the device clock")
        val updated = current.copy(
            closedAt = timestamp,
            closingOfficer = officer,
            revision = current.revision + 1,
            version = current.version + 1,
            closedOffset = offsetAt(timestamp),
        )
        // The revision row stores the untouched stored snapshot as its before state and the closed
        // record as its after state.
        dao.insertRevision(
            RevisionEntity(
                recordId = id,
                number = updated.revision,
                editedAt = timestamp,
                reason = "Record completed",
                beforeSnapshot = entity.snapshot,
                afterSnapshot = Codec.encodeRecord(updated),
                snapshot = Codec.encodeRevision(RecordRevision(id, updated.revision, timestamp, officer, "", current, updated, offsetAt(timestamp))),
            ),
        )
        val updatedEntity = entity.copy(
            closedAt = timestamp,
            revision = updated.revision,
            version = updated.version,
            snapshot = Codec.encodeRecord(updated),
            activeKey = null,
        )
        dao.updateRecord(updatedEntity)
        Codec.decodeRecord(updatedEntity.snapshot)
    }

    suspend fun editRecord(
        id: String,
        expectedVersion: Int,
        draft: RecordDraft,
        editor: Officer,
        reason: String,
        identityChanged: Boolean = false,
    ): RegisterRecord = write {
        val currentEntity = dao.record(id) ?: invalid("_form", "This record could not be found")
        val current = Codec.decodeRecord(currentEntity.snapshot)
        requireField(current.version == expectedVersion, "_form", "This record changed. Reopen it before editing")
        requireField(current.kind == draft.kind, "_form", "A record's type cannot be changed")

        Validation.validateDraft(draft)
        Validation.validateOfficer(editor, "editor")
        requireField(reason.isNotBlank(), "reason", "Enter a reason for this correction")
        // A closed record must keep a valid closing officer. On an open record, closing through an
        // edit is refused.
        if (current.closedAt != null) {
            requireField(draft.closingOfficer != null, "closingOfficer.companyNumber", "Enter the officer who completed the record")
            Validation.validateOfficer(draft.closingOfficer!!, "closingOfficer")
        } else {
            requireField(draft.closingOfficer == null, "_form", "Complete the record using its booking-off or return action")
        }

        val timestamp = clock()
        requireField(timestamp >= latestTime(current), "_form", "Device time is earlier than the saved record. Correct the device clock")
        val updatedVisit = if (current.kind == RecordKind.CONTRACTOR) {
            val currentVisit = current.visit!!
            draft.visit.companyId?.let { dao.company(it) ?: invalid("companyName", "Select the company again") }
            val selectedForeman = draft.visit.foremanId?.let { dao.foreman(it) ?: invalid("foremanName", "Select the foreman again") }
            // The foreman counts as changed when the caller says so or when the selected foreman
            // id differs. In that case the portrait and the document must both differ from the
            // stored ones.
            val foremanConfirmed = identityChanged || currentVisit.foremanId != draft.visit.foremanId
            if (foremanConfirmed) {
                requireField(draft.visit.portrait != currentVisit.portrait, "portrait", "Capture a fresh photograph of the correct foreman")
                validateFreshPhoto(draft.visit.portrait!!, PhotoKind.PORTRAIT, draft.id, timestamp, current.id, expectedOwner = null, "portrait")
                requireField(draft.visit.document != currentVisit.document, "document", "Select the correct foreman's document or capture a new one")
                // Without a saved foreman, the document is registered to a synthetic owner id. For
                // record id abc at revision 3, that id is record:abc:person:4.
                val foremanId = draft.visit.foremanId ?: "record:$id:person:${current.revision + 1}"
                validateDocument(
                    draft.visit.document!!,
                    draft.id,
                    timestamp,
                    foremanId,
                    selectedForeman?.document?.let { Codec.decodePhoto(it) },
                    originalDocument = null,
                    "document",
                )
            } else {
                // When the foreman is unchanged, each photo is either kept exactly as stored or
                // replaced by a fresh capture, as validatePhotoCorrection decides.
                validatePhotoCorrection(draft.visit.portrait!!, currentVisit.portrait!!, PhotoKind.PORTRAIT, draft.id, timestamp, current.id, expectedOwner = null, "portrait")
                validatePhotoCorrection(
                    draft.visit.document!!,
                    currentVisit.document!!,
                    PhotoKind.DOCUMENT,
                    draft.id,
                    timestamp,
                    current.id,
                    draft.visit.foremanId,
                    "document",
                )
            }
            draft.visit
        } else {
            null
        }
        val updatedKey = if (current.kind == RecordKind.KEY) {
            validatePhotoCorrection(draft.key.photo!!, current.key!!.photo!!, PhotoKind.KEY, draft.id, timestamp, current.id, expectedOwner = null, "photo")
            // The key clash is only checked while the record is open, since a closed record holds
            // no activeKey. Its own id is excluded so that it does not conflict with itself.
            if (current.closedAt == null) ensureKeyAvailable(draft.key.keyNumber, current.id)
            draft.key
        } else {
            null
        }

        // The reason is trimmed and recorded in latestEdit, so latestTime picks up the edit time
        // for later edits and closing.
        val updated = current.copy(
            openingOfficer = draft.officer,
            closingOfficer = if (current.closedAt != null) draft.closingOfficer else null,
            visit = updatedVisit,
            key = updatedKey,
            revision = current.revision + 1,
            version = current.version + 1,
            latestEdit = EditAttribution(timestamp, editor, reason.trim(), offsetAt(timestamp)),
        )
        val revision = RecordRevision(current.id, updated.revision, timestamp, editor, reason.trim(), current, updated, offsetAt(timestamp))
        dao.insertRevision(
            RevisionEntity(id, revision.number, timestamp, revision.reason, currentEntity.snapshot, Codec.encodeRecord(updated), Codec.encodeRevision(revision)),
        )
        // toEntity recomputes activeKey from closedAt.
        dao.updateRecord(updated.toEntity())
        updated
    }

    // Page size must be exactly 10, 20 or 50. The site name is checked for blanks before trimming
    // and stored trimmed.
    suspend fun saveSettings(settings: AppSettings): Unit = write {
        requireField(settings.siteName.isNotBlank(), "siteName", "Enter the site name")
        requireField(settings.pageSize in setOf(10, 20, 50), "pageSize", "Choose 10, 20 or 50 records per page")
        dao.upsertSettings(SettingsEntity(siteName = settings.siteName.trim(), pageSize = settings.pageSize))
    }

    suspend fun saveOfficer(officer: Officer): Unit = write { saveOfficer(officer, this) }

    // Reads the company's last visit and returns that visit's foreman profile. Returns null when
    // there is no visit, no foreman id, or no foreman row.
    suspend fun lastForeman(companyId: String): ForemanProfile? {
        val foremanId = dao.lastCompanyVisit(companyId)?.let { Codec.decodeRecord(it.snapshot) }?.visit?.foremanId
            ?: return null
        return dao.foreman(foremanId)?.profile()
    }

    // The latest record for the normalised key number supplies the key details. Recipient and
    // photo are cleared so that each new loan must enter its own.
    suspend fun keySuggestion(number: String): KeyData? = dao.lastKey(Validation.normalizeKey(number))
        ?.let { Codec.decodeRecord(it.snapshot) }
        ?.key
        ?.copy(recipient = "", photo = null)

    internal suspend fun requiredRecord(id: String): RegisterRecord =
        record(id) ?: invalid("_form", "This record could not be found")

    // Missing closing and edit times count as 0. For openedAt 1000, no close and an edit at 1500,
    // the result is 1500.
    internal fun latestTime(record: RegisterRecord): Long =
        maxOf(record.openedAt, record.closedAt ?: 0L, record.latestEdit?.at ?: 0L)

    // Queries for an open loan of the normalised number on any record other than the one given.
    private suspend fun ensureKeyAvailable(number: String, ignoring: String) {
        val active = dao.activeKey(Validation.normalizeKey(number), ignoring)
        requireField(active == null, "keyNumber", "This key is already issued. Return its active loan first")
    }

    // An unchanged photo must still match its registered metadata and hash. A changed one needs a
    // new id and must pass as a fresh capture.
    private suspend fun validatePhotoCorrection(
        photo: PhotoRef,
        original: PhotoRef,
        expectedKind: PhotoKind,
        draftId: String,
        timestamp: Long,
        owningRecordId: String,
        expectedOwner: String?,
        field: String,
    ) {
        if (photo == original) {
            verifyRegisteredPhoto(photo, expectedKind, timestamp, field)
        } else {
            requireField(photo.id != original.id, field, "Capture a new photograph; saved photo versions cannot be changed")
            validateFreshPhoto(photo, expectedKind, draftId, timestamp, owningRecordId, expectedOwner, field)
        }
    }

    private suspend fun validateDocument(
        photo: PhotoRef,
        draftId: String,
        timestamp: Long,
        foremanId: String,
        selectedForemanDocument: PhotoRef?,
        originalDocument: PhotoRef?,
        field: String,
    ) {
        // Reusing a saved document is allowed only when it is the selected foreman's document or
        // the original one, and it must be registered to the same foreman id.
        if (photo == selectedForemanDocument || photo == originalDocument) {
            val current = verifyRegisteredPhoto(photo, PhotoKind.DOCUMENT, timestamp, field)
            requireField(current.ownerForemanId == foremanId, field, "This document belongs to a different foreman. Select the correct person")
        } else {
            // Any other document must be a fresh capture registered to this foreman.
            validateFreshPhoto(photo, PhotoKind.DOCUMENT, draftId, timestamp, null, foremanId, field)
        }
    }

    private suspend fun validateFreshPhoto(
        photo: PhotoRef,
        expectedKind: PhotoKind,
        draftId: String,
        timestamp: Long,
        owningRecordId: String?,
        expectedOwner: String?,
        field: String,
    ) {
        // A fresh photo must be taken in this form and must not be registered yet.
        requireField(
            photo.draftId == draftId && draftId.isNotBlank(),
            field,
            "Take a fresh photograph inside this form",
        )
        // Both the photo id and the file name must be unregistered. Because the photo is inserted
        // below once the checks pass, the same capture cannot be accepted twice.
        requireField(
            dao.photo(photo.id) == null && dao.photoByFile(photo.fileName) == null,
            field,
            "Take a fresh photograph; this saved photo is already in use",
        )
        // The hash is computed from the file as it is now and stored with the photo, so
        // verifyRegisteredPhoto can later spot a changed file.
        val sha = validatePrivatePhoto(photo, expectedKind, timestamp, field)
        dao.insertPhoto(
            PhotoEntity(photo.id, photo.fileName, expectedKind.name, Codec.encodePhoto(photo), sha, expectedOwner, owningRecordId),
        )
    }

    private suspend fun verifyRegisteredPhoto(
        photo: PhotoRef,
        expectedKind: PhotoKind,
        timestamp: Long,
        field: String,
    ): PhotoEntity {
        // The stored metadata must equal a fresh encoding of the reference. Then the file on disk
        // must still hash to the registered value.
        val registered = dao.photo(photo.id) ?: invalid(field, "Select the saved document again or capture a new photograph")
        requireField(
            registered.metadata == Codec.encodePhoto(photo),
            field,
            "The saved photo version cannot be changed. Capture a new photograph",
        )
        val sha = validatePrivatePhoto(photo, expectedKind, timestamp, field)
        requireField(sha == registered.sha256, field, "The saved photograph has changed. Capture a new photograph")
        return registered
    }

    private fun validatePrivatePhoto(photo: PhotoRef, expectedKind: PhotoKind, timestamp: Long, field: String): String {
        requireField(photo.id.isNotBlank() && photo.kind == expectedKind, field, "Capture the required photograph")
        // The capture time must be from 1 up to the save time, so a zero time or one ahead of the
        // clock is refused.
        requireField(photo.capturedAt in 1..timestamp, field, "Photo time is ahead of the device clock. Correct the clock and capture it again")
        requireField(runCatching { ZoneOffset.of(photo.offset) }.isSuccess, field, "The photograph has an invalid capture timezone")
        // Only relative paths under the app's private photos directory are accepted; absolute paths,
        // backslashes and `..`, `.` or empty segments are rejected.
        val relative = photo.fileName
        // For example, photos/a.jpg passes, while photos/../a.jpg, photos//a.jpg and /photos/a.jpg
        // fail.
        val confined = !relative.startsWith('/') && relative.startsWith("photos/") && '\\' !in relative &&
            relative.split('/').none { it == ".." || it == "." || it.isBlank() }
        requireField(confined, field, "The photograph must be stored privately by this app")
        val reservedRoot = File(filesDir, "photos").canonicalFile
        // The photos directory must resolve directly inside the files directory after
        // canonicalisation, so a link pointing elsewhere is refused.
        requireField(reservedRoot.parentFile == filesDir.canonicalFile, field, "The photograph must be stored privately by this app")
        val file = File(filesDir, relative).canonicalFile
        // The canonical file must sit directly in the photos directory, so photos/sub/a.jpg passes
        // the text check but fails here. It must also be a non-empty regular file.
        requireField(file.parentFile == reservedRoot && file.isFile && file.length() > 0, field, "The photograph is missing. Capture it again before saving")
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads the file in 32 KiB chunks and feeds each chunk to the digest until the stream
        // ends.
        file.inputStream().use { stream -> val buffer = ByteArray(32_768); while (true) { val read = stream.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        // Produces 64 lowercase hex characters, two per byte of the 32-byte digest.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Records the offset of the fixed Africa/Johannesburg zone at that instant, as an id such as
    // +02:00, and not the device's zone.
    internal fun offsetAt(timestamp: Long): String = Instant.ofEpochMilli(timestamp)
        .atZone(ZoneId.of("Africa/Johannesburg")).offset.id

    // The stored document, when present, is decoded back into a photo reference.
    internal fun ForemanEntity.profile(): ForemanProfile = ForemanProfile(
        id,
        name,
        phone,
        document?.let { Codec.decodePhoto(it) },
        recentCompany,
    )

    // keyNormalized is always stored normalised. activeKey is set only while the record is open,
    // so its unique index refuses a second open loan of the key.
    internal fun RegisterRecord.toEntity() = RecordEntity(
        id = id,
        kind = kind.name,
        siteName = siteName,
        openedAt = openedAt,
        closedAt = closedAt,
        revision = revision,
        version = version,
        companyId = visit?.companyId,
        foremanId = visit?.foremanId,
        keyNormalized = key?.let { Validation.normalizeKey(it.keyNumber) },
        activeKey = if (closedAt == null) key?.let { Validation.normalizeKey(it.keyNumber) } else null,
        snapshot = Codec.encodeRecord(this),
    )

    // Field names match form fields, and "_form" marks errors that belong to the whole form.
    internal fun requireField(condition: Boolean, field: String, message: String) {
        if (!condition) invalid(field, message)
    }

    // Each ValidationException carries exactly one field and message pair.
    internal fun invalid(field: String, message: String): Nothing = throw ValidationException(mapOf(field to message))
}
