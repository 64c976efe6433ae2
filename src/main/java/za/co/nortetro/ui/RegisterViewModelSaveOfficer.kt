/*
 * Stores an officer by passing it unchanged to the repository.
 */
package za.co.nortetro.ui

import za.co.nortetro.domain.Officer

suspend fun RegisterViewModel.saveOfficer(officer: Officer) {
    repository.saveOfficer(officer)
}
