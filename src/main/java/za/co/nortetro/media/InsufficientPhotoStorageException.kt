package za.co.nortetro.media

import java.io.IOException

/**
 * Thrown when the device lacks the free space needed for a new capture.
 */
class InsufficientPhotoStorageException : IOException(
    "Phone storage is low. Free some space and try again.",
)
