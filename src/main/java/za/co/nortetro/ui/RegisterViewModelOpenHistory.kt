/*
 * Returns the revision list for a record id straight from the repository.
 */
package za.co.nortetro.ui

import za.co.nortetro.domain.RecordRevision

suspend fun RegisterViewModel.loadHistory(id: String): List<RecordRevision> = repository.history(id)
