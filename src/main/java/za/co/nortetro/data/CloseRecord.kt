/*
 * Completes an open register record: validates the officer, loads the record, rejects a stale
 * version, an already completed record or a device time behind the saved times, then writes and
 * returns the closed copy.
 */
package za.co.nortetro.data

import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.RegisterRecord
import za.co.nortetro.domain.Validation

/** Completes a record from its expected version, stamping the officer and the current device time. */
suspend fun closeRecord(officer: Officer, repository: RegisterRepository, id: String, expectedVersion: Int): RegisterRecord {
    Validation.validateOfficer(officer)
    val current = repository.requiredRecord(id)
    repository.requireField(current.version == expectedVersion, "_form", "This record changed. Reopen it before confirming")
    repository.requireField(current.closedAt == null, "_form", "This record has already been completed")
    val stamp = repository.clock()
    repository.requireField(stamp >= repository.latestTime(current), "_form", "Device time is earlier than the saved record. Correct the device clock")
    // Raising the version, say from 3 to 4, makes a later close holding version 3 fail the check
    // above.
    val closed = current.copy(closedAt = stamp, closedOffset = repository.offsetAt(stamp), closingOfficer = officer, version = current.version + 1)
    repository.dao.updateRecord(with(repository) { closed.toEntity() })
    return closed
}
