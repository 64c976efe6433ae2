/*
 * Sets the message shown when a draft could not be stored.
 */
package za.co.nortetro.ui

suspend fun RegisterViewModel.reportDraftStoreFailure() {
    message = "The draft could not be stored. Keep this screen open and check free storage."
}
