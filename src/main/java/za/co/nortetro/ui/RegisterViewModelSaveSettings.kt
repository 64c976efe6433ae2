/*
 * Stores app settings by passing them unchanged to the repository.
 */
package za.co.nortetro.ui

import za.co.nortetro.domain.AppSettings

suspend fun RegisterViewModel.saveSettings(settings: AppSettings) {
    repository.saveSettings(settings)
}
