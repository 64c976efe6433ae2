/*
 * Robolectric shadow of libcore's Linux syscalls that lets a directory be opened.
 */
package za.co.nortetro

import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Stand-in for the phone's open of a directory, which PhotoStore does to sync a rename: Robolectric's
 * own Linux shadow opens regular files only. Syncing and closing the descriptor are no-ops here.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowDirectoryOpen : ShadowLinux() {
    /**
     * A directory yields a new descriptor tied to no file, and every other path goes to
     * Robolectric's usual open.
     */
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
