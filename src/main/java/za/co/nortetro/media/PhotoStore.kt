/*
 * Turns a camera capture in a private staging folder into a time-stamped JPEG under the app's
 * files directory. newCaptureFile hands out a staging file after a free-space check. accept then
 * validates that file, decodes it upright and downsampled, adds a dated band, writes a hidden
 * pending file and sets its EXIF. It then moves the file to its final name and returns a PhotoRef,
 * which file later resolves back to a File.
 */
package za.co.nortetro.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.system.Os
import android.system.OsConstants

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import za.co.nortetro.domain.PhotoKind
import za.co.nortetro.domain.PhotoRef

/**
 * A directory that is missing and that mkdirs cannot create is reported as a storage error.
 */
fun ensureDirectory(directory: File) {
    if (!directory.isDirectory && !directory.mkdirs()) {
        throw IOException("Phone storage is unavailable. Free space and try again.")
    }
}

fun decodePhoto(file: File, maxDimension: Int): Bitmap {
    // The first pass reads only the dimensions; a width or height of zero or less means the file
    // is not a decodable image.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        throw IOException("The captured photo could not be read. Please retake it.")
    }
    var sample = 1
    // Finds the smallest power of two that brings the longer side within maxDimension; for
    // example, 4000x3000 with 2048 gives sample 2, so the decode is about 2000x1500.
    while (max(bounds.outWidth, bounds.outHeight) / sample > maxDimension) sample *= 2
    val decoded = BitmapFactory.decodeFile(
        file.path,
        BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        },
    ) ?: throw IOException("The captured photo could not be read. Please retake it.")

    // The orientation is baked into the pixels so that the stored JPEG can be marked
    // ORIENTATION_NORMAL.
    val oriented = try {
        val matrix = Matrix()
        when (ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            else -> Unit
        }
        if (matrix.isIdentity) {
            decoded
        } else {
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also {
                // createBitmap can return its source unchanged, so the source is recycled only
                // when a new bitmap was made.
                if (it !== decoded) decoded.recycle()
            }
        }
    } catch (error: Exception) {
        // On failure the caller never receives the decoded bitmap, so it is freed here before the
        // error is rethrown.
        decoded.recycle()
        throw error
    }
    return oriented
}

/** Stores compressed JPEGs in app-private storage. */
class PhotoStore(
    context: Context,
    availableSpace: (() -> Long)? = null,
) {
    private val app = context.applicationContext
    private val photos = File(app.filesDir, "photos")
    private val staging = File(app.cacheDir, "capture-staging")
    /**
     * Free space is measured on the directory where accepted photos are written; the constructor
     * parameter can replace this measurement.
     */
    private val availableSpace: () -> Long = availableSpace ?: { app.filesDir.usableSpace }

    fun newCaptureFile(): File {
        requireCaptureSpace()
        ensureDirectory(staging)
        return File.createTempFile("capture-", ".jpg", staging)
    }

    private fun requireCaptureSpace() {
        // Require at least 8 MiB of free space.
        if (availableSpace() < 8_388_608L) {
            throw InsufficientPhotoStorageException()
        }
    }

    fun file(photo: PhotoRef): File {
        // Only a single name under photos/ made of letters, digits, underscores or hyphens passes,
        // so slashes, dots and pending files are rejected.
        require(photo.fileName.matches(Regex("photos/[A-Za-z0-9_-]+\\.jpg"))) { "Invalid photo reference" }
        val candidate = File(app.filesDir, photo.fileName).canonicalFile
        require(candidate.parentFile == photos.canonicalFile) { "Invalid photo reference" }
        return candidate
    }

    suspend fun accept(rawFile: File, kind: PhotoKind, draftId: String, capturedAt: Long): PhotoRef =
        withContext(Dispatchers.IO) {
            require(draftId.isNotBlank()) { "Capture must belong to a draft" }
            require(capturedAt > 0) { "Invalid capture time" }
            // Only files directly inside the staging directory, as created by newCaptureFile, are
            // accepted.
            require(rawFile.canonicalFile.parentFile == staging.canonicalFile) { "Capture must use private staging" }
            if (!rawFile.isFile || rawFile.length() == 0L) {
                throw IOException("The captured photo is unavailable. Please retake it.")
            }
            // Free space is checked again because it may have dropped after the capture file was
            // handed out.
            requireCaptureSpace()
            ensureDirectory(photos)

            // Document photos keep up to 2560 pixels on the longer side, and other kinds keep up
            // to 2048.
            val decoded = decodePhoto(rawFile, if (kind == PhotoKind.DOCUMENT) 2560 else 2048)
            val id = UUID.randomUUID().toString()
            // The leading dot and the .pending suffix keep a partial file outside the pattern that
            // file() accepts.
            val pending = File(photos, ".$id.pending")
            val final = File(photos, "$id.jpg")
            var timestamped: Bitmap? = null
            try {
                // Write the complete JPEG with its metadata to a hidden pending file
                // first, then move it into place under its final name.
                timestamped = timestampBorder(decoded, capturedAt)
                pending.outputStream().use { out ->
                    if (!timestamped.compress(Bitmap.CompressFormat.JPEG, 92, out)) {
                        throw IOException("Could not save the captured photo.")
                    }
                    // The compressed image is flushed to storage before ExifInterface reopens the
                    // file.
                    out.fd.sync()
                }

                val local = Instant.ofEpochMilli(capturedAt).atZone(SITE_ZONE)
                ExifInterface(pending).apply {
                    setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                    setAttribute(
                        ExifInterface.TAG_DATETIME_ORIGINAL,
                        local.format(DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss", Locale.UK)),
                    )
                    setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, local.offset.id)
                    setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "Device-recorded capture time; Africa/Johannesburg")
                    saveAttributes()
                }
                // Opening in append mode writes nothing; it only provides a descriptor to sync the
                // file that saveAttributes rewrote.
                FileOutputStream(pending, true).use { it.fd.sync() }
                try {
                    // The final name appears only once the content is complete; where atomic moves
                    // are unsupported, a failed renameTo becomes an IOException.
                    Files.move(pending.toPath(), final.toPath(), StandardCopyOption.ATOMIC_MOVE)
                } catch (_: AtomicMoveNotSupportedException) {
                    if (!pending.renameTo(final)) {
                        throw IOException("Could not finish saving the captured photo.")
                    }
                }
                // Syncing the directory makes the rename itself persistent.
                val directoryFd = Os.open(photos.path, OsConstants.O_RDONLY, 0)
                try { Os.fsync(directoryFd) } finally { Os.close(directoryFd) }

                PhotoRef(
                    id = id,
                    fileName = "photos/$id.jpg",
                    kind = kind,
                    capturedAt = capturedAt,
                    offset = local.offset.id,
                    draftId = draftId,
                )
            } catch (error: Exception) {
                // Neither name is left holding a partial photo, and the original error is
                // rethrown.
                pending.delete()
                final.delete()
                throw error
            } finally {
                timestamped?.recycle()
                decoded.recycle()
            }
        }

    /**
     * Returns a new bitmap with a band below the photo that holds two white text lines; the input
     * bitmap is not recycled here.
     */
    private fun timestampBorder(photo: Bitmap, capturedAt: Long): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            // A photo 2048 pixels wide gives 2048/62 ≈ 33 px text, and narrow photos use a floor
            // of 14 px.
            textSize = max(14f, photo.width / 62f)
        }
        val primary = "${captureTime(capturedAt)} SAST"
        val secondary = "Device-recorded time | UTC+02:00"
        val margin = max(8f, photo.width / 60f)
        val available = photo.width - margin * 2f
        val widest = max(paint.measureText(primary), paint.measureText(secondary))
        // Shrinks the text in proportion so that the wider line fits exactly between the margins.
        if (widest > available) paint.textSize *= available / widest
        val lineHeight = paint.fontSpacing
        // For example, a margin of 34.13 and a line spacing of 40 give 68.3 + 80 = 148 px.
        val bandHeight = (margin * 2f + lineHeight * 2f).toInt().coerceAtLeast(32)
        val result = Bitmap.createBitmap(photo.width, photo.height + bandHeight, Bitmap.Config.ARGB_8888)
        Canvas(result).apply {
            drawColor(Color.rgb(20, 31, 42))
            drawBitmap(photo, 0f, 0f, null)
            // Subtracting the negative top metric places the first line's tallest glyph one margin
            // below the photo.
            val baseline = photo.height + margin - paint.fontMetrics.top
            drawText(primary, margin, baseline, paint)
            drawText(secondary, margin, baseline + lineHeight, paint)
        }
        return result
    }
}
