/*
 * Builds a PDF report for a register record from its summary text and saved photos, and hands
 * either that PDF or the raw photos to a sharing app. pdf runs on the IO dispatcher and writes to
 * a hidden pending file, then renames it into the reports cache folder, so a file gets its .pdf
 * name only after it is fully written. sharePdf accepts only files that resolve inside that
 * folder. Both share paths turn files into FileProvider URIs with read grants, and openShare tries
 * WhatsApp packages before falling back to the system chooser.
 */
package za.co.nortetro.media

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import za.co.nortetro.domain.PhotoKind
import za.co.nortetro.domain.RegisterRecord

/**
 * Creates PDF reports in the cache directory and shares their content URIs.
 */
class ShareReports(context: Context) {
    private val app = context.applicationContext
    private val photos = PhotoStore(app)
    private val reports = File(app.cacheDir, "reports")

    fun summary(record: RegisterRecord): String = ReportContent.summary(record)

    suspend fun pdf(record: RegisterRecord): File = withContext(Dispatchers.IO) {
        val content = summary(record)
        // Every photo is checked before anything is written, so one missing file aborts the report
        // with nothing created on disk.
        val attachments = record.photos.map {
            val file = photos.file(it)
            if (!file.isFile) throw IOException("A saved photo is missing. The report could not be created.")
            it to file
        }
        ensureDirectory(reports)
        val token = UUID.randomUUID().toString()
        // The random token keeps repeated reports of the same revision from overwriting each
        // other, for example record-r3-<uuid>.pdf and a matching .<uuid>.pending file.
        val destination = File(reports, "record-r${record.revision}-$token.pdf")
        val pending = File(reports, ".$token.pending")
        try {
            val document = PdfDocument()
            val report = ReportPages(document, record.id)
            try {
                report.text(content)
                attachments.forEach { (photo, file) ->
                    val bitmap = decodePhoto(file, 2800)
                    // Each bitmap is recycled right after its page is drawn, so a decoded photo is
                    // released before the next one is decoded.
                    try {
                        report.photo(
                            when (photo.kind) {
                                PhotoKind.PORTRAIT -> "Foreman photograph"
                                PhotoKind.DOCUMENT -> "ID / driving licence / passport"
                                PhotoKind.KEY -> "Key photograph"
                            },
                            ReportContent.photoDescription(
                                photo,
                                record.openedAt,
                                record.revision > 0,
                            ),
                            bitmap,
                        )
                    } finally {
                        bitmap.recycle()
                    }
                }
                report.finish()
                // The pending file is written and its descriptor synced before the rename, so the
                // renamed file's bytes have already been flushed to storage.
                pending.outputStream().use {
                    document.writeTo(it)
                    it.fd.sync()
                }
            } finally {
                report.finish()
                document.close()
            }
            if (!pending.renameTo(destination)) {
                throw IOException("Could not finish the report. Please try again.")
            }
            destination
        } catch (exception: Exception) {
            // On any failure, both the pending and the final file are removed and the exception is
            // rethrown, so callers never receive a half-written report.
            pending.delete()
            destination.delete()
            throw exception
        }
    }

    @Throws(IOException::class)
    fun sharePdf(activity: Activity, file: File) {
        // The canonical path resolves dot segments and symlinks, so a path that only appears to be
        // in the reports folder fails the parent check. require throws IllegalArgumentException,
        // not IOException.
        val canonical = file.canonicalFile
        val available = canonical.parentFile == reports.canonicalFile &&
            canonical.extension == "pdf" &&
            canonical.isFile
        require(available) { "The report is unavailable. Create it again." }
        val uri = uri(canonical)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TITLE, "Site Register report")
            // The URI is also placed in clipData so the read-permission grant covers the streamed
            // file.
            clipData = ClipData.newUri(app.contentResolver, "Site Register report", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        openShare(activity, intent)
    }

    @Throws(IOException::class)
    fun sharePhotos(activity: Activity, record: RegisterRecord) {
        val intent = photoIntent(record)
        openShare(activity, intent)
    }

    @Throws(IOException::class)
    internal fun photoIntent(record: RegisterRecord): Intent {
        val attachments = record.photos.map {
            val file = photos.file(it)
            if (!file.isFile) throw IOException("A saved photo is missing. Sharing could not be opened.")
            uri(file)
        }
        // This check runs only after every photo has resolved, so missing files are reported
        // before an empty record would be.
        if (attachments.isEmpty()) throw IOException("The record has no saved photographs.")
        // One photo uses ACTION_SEND with a single stream URI. Two or more use
        // ACTION_SEND_MULTIPLE with a list.
        val intent = Intent(
            if (attachments.size == 1) Intent.ACTION_SEND
            else Intent.ACTION_SEND_MULTIPLE
        ).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_TEXT, summary(record))
            putExtra(Intent.EXTRA_TITLE, "Site Register record")
            if (attachments.size == 1) {
                putExtra(Intent.EXTRA_STREAM, attachments.first())
            } else {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(attachments))
            }
        }
        // The first URI seeds the ClipData and the rest are added as items, so the grant covers
        // every shared photo.
        intent.clipData = ClipData.newUri(app.contentResolver, "Record photographs", attachments.first()).apply {
            attachments.drop(1).forEach { addItem(ClipData.Item(it)) }
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    /**
     * getUriForFile throws IllegalArgumentException for a file outside the provider's configured
     * paths.
     */
    private fun uri(file: File): Uri = FileProvider.getUriForFile(app, "${app.packageName}.files", file)

    @Throws(IOException::class)
    private fun openShare(activity: Activity, intent: Intent) {
        // Each package is tried in order. The first one that resolves and starts returns early,
        // and a failed launch moves on to the next target.
        listOf("com.whatsapp", "com.whatsapp.w4b").forEach { target ->
            val targeted = Intent(intent).setPackage(target)
            if (activity.packageManager.resolveActivity(targeted, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                try {
                    activity.startActivity(targeted)
                    return
                } catch (_: ActivityNotFoundException) {
                    // Fall through to the system sharing sheet.
                } catch (_: SecurityException) {
                    // Fall through to the system sharing sheet.
                }
            }
        }
        // The chooser wrapper carries its own clipData and grant flag because the grant must be on
        // the intent that is actually started.
        val chooser = Intent.createChooser(intent, "Share saved record").apply {
            clipData = intent.clipData
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(chooser)
        } catch (_: ActivityNotFoundException) {
            // An absent chooser is reported as IOException to match the declared throws.
            throw IOException("No sharing app is available. The record remains saved.")
        }
    }
}
