/*
 * Exception raised when the register database cannot be opened, optionally wrapping the underlying
 * failure as its cause.
 */
package za.co.nortetro.data

class DatabaseUnavailableException(cause: Throwable? = null) :
    IllegalStateException(
        "The register could not be opened. Keep this app's data and contact support; do not reinstall or clear storage.",
        cause
    )
