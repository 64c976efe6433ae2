/*
 * Looks up the last foreman for a company's id, or null.
 */
package za.co.nortetro.ui

import za.co.nortetro.domain.CompanyProfile
import za.co.nortetro.domain.ForemanProfile

suspend fun RegisterViewModel.lastForeman(profile: CompanyProfile): ForemanProfile? =
    repository.lastForeman(profile.id)
