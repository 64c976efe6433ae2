/*
 * Wraps repository writes: an optional free-space check runs first, then block runs in one Room
 * transaction, and each caught failure type maps to its own message under the "_form" key.
 */
package za.co.nortetro.data

import android.database.sqlite.SQLiteException

import androidx.room.withTransaction

import java.io.IOException

import kotlinx.serialization.SerializationException

import za.co.nortetro.domain.Validation
import za.co.nortetro.domain.ValidationException

// Runs block in a database transaction and turns storage and decoding failures into form errors.
internal suspend fun <T> RegisterRepository.write(checkSpace: Boolean = true, block: suspend () -> T): T {
    return try {
        // Checked before any transaction opens; pass checkSpace = false to skip it.
        if (checkSpace) Validation.validateStorage(availableSpace())
        // Room rolls back every write of block if block throws.
        database.withTransaction { block() }
    } catch (exception: ValidationException) {
        // Rethrown unchanged so validation errors, including the space check's, keep their own
        // field and message.
        throw exception
    } catch (exception: DatabaseUnavailableException) {
        invalid(
            "_form",
            "The register could not be opened. Keep the app data and contact support; do not reinstall or clear storage"
        )
    } catch (exception: SQLiteException) {
        invalid(
            "_form",
            "The record could not be saved. Check available storage and reopen the record before retrying"
        )
    } catch (exception: SerializationException) {
        invalid(
            "_form",
            "This saved record could not be read. Keep the app data and contact support"
        )
    } catch (exception: IOException) {
        invalid(
            "_form",
            "The photograph could not be read. Check available storage and capture it again"
        )
    }
}
