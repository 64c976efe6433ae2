/*
 * Closes a register record on the IO dispatcher, then queues a share request and a success
 * message, or puts the failure into the errors map. Busy is cleared on every path.
 */
package za.co.nortetro.ui

import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RegisterRecord
import za.co.nortetro.domain.ValidationException

suspend fun RegisterViewModel.closeAndReport(
    record: RegisterRecord,
    officer: Officer,
    onSuccess: () -> Unit
) {
    try {
        val saved = closeRecordOnIo(record, officer)
        onSuccess()
        pendingShare = ShareRequest(record = saved)
        // CONTRACTOR records get the visit message and all other kinds get the key-return message.
        message = if (saved.kind == RecordKind.CONTRACTOR) "Visit booked off site" else "Key return saved"
    } catch (error: ValidationException) {
        errors = error.errors
    } catch (error: Exception) {
        // The fallback text is used only when the exception has no message.
        errors = mapOf("form" to (error.message ?: "Could not save. Try again."))
    } finally {
        busy = false
    }
}
