/*
 * Runs the close inside repository.write on the IO dispatcher and returns the record that call
 * produces.
 */
package za.co.nortetro.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import za.co.nortetro.data.closeRecord
import za.co.nortetro.data.write
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.RegisterRecord

suspend fun RegisterViewModel.closeRecordOnIo(
    record: RegisterRecord,
    officer: Officer
): RegisterRecord = withContext(Dispatchers.IO) {
    // Only the record's id and version are passed, not the record itself.
    repository.write { closeRecord(officer, repository, record.id, record.version) }
}
