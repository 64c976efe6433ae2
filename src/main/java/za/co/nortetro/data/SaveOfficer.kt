package za.co.nortetro.data

import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.Validation

/** Validates the officer and stores the trimmed company number and full name. */
suspend fun saveOfficer(officer: Officer, repository: RegisterRepository) {
    Validation.validateOfficer(officer)
    // Validation sees the untrimmed values, and only trimmed values are stored.
    repository.dao.upsertOfficer(OfficerEntity(officer.companyNumber.trim(), officer.fullName.trim()))
}
