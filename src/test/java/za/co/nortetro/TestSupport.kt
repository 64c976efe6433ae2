/*
 * Shared fixtures for the Robolectric tests: two officers, drafts for a contractor visit and a key
 * loan whose photographs are real JPEGs passed through PhotoStore, site setup with page size 10,
 * and a wait for on-screen text. Each draft call stores fresh photograph files tied to the draft
 * id, so tests that save these drafts also exercise the photo store.
 */
package za.co.nortetro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import kotlinx.coroutines.runBlocking
import za.co.nortetro.data.RegisterRepository
import za.co.nortetro.domain.AppSettings
import za.co.nortetro.domain.KeyData
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.PhotoKind
import za.co.nortetro.domain.PhotoRef
import za.co.nortetro.domain.RecordDraft
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.VisitData
import za.co.nortetro.media.PhotoStore
import java.io.File

/**
 * Opens records in the drafts below.
 */
val officer = Officer("SO-101", "Thandi Mokoena")
/**
 * Closes or amends records in the tests.
 */
val receiver = Officer("SO-202", "Johan Botha")

/** Writes a small JPEG, as the phone's camera app would, into [file]. */
fun writeJpeg(file: File, color: Int = Color.rgb(200, 90, 40)) {
    val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).drawColor(color)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

/** A photograph taken for [draftId] and stored by PhotoStore, as CaptureScreen does. */
fun photo(context: Context, kind: PhotoKind, draftId: String, at: Long = System.currentTimeMillis() - 60_000): PhotoRef =
    runBlocking {
        // The raw capture file comes from the store, is filled with a JPEG, then is accepted under
        // the draft id and the time, one minute in the past by default.
        val store = PhotoStore(context)
        val raw = store.newCaptureFile()
        writeJpeg(raw)
        store.accept(raw, kind, draftId, at)
    }

/**
 * A visit carries two photographs, a portrait and a document, both taken for the same draft id.
 */
fun contractorDraft(context: Context, id: String, company: String = "Acme Electrical", foreman: String = "Sipho Dlamini") =
    RecordDraft(
        id = id,
        kind = RecordKind.CONTRACTOR,
        visit = VisitData(
            companyName = company,
            companyPhone = "011 555 1234",
            foremanName = foreman,
            foremanPhone = "082 555 6789",
            vehicleRegistration = "CA 123-456",
            crewCount = 4,
            whereWorking = "Block B roof",
            workDescription = "Replace cabling",
            portrait = photo(context, PhotoKind.PORTRAIT, id),
            document = photo(context, PhotoKind.DOCUMENT, id),
        ),
        officer = officer,
    )

/**
 * The key number defaults to K-17, so two loans built with defaults name the same key.
 */
fun keyDraft(context: Context, id: String, number: String = "K-17") = RecordDraft(
    id = id,
    kind = RecordKind.KEY,
    key = KeyData(number, "Plant room door", "Lerato Khumalo", "Pump service", photo(context, PhotoKind.KEY, id)),
    officer = officer,
)

fun RegisterRepository.saveSite(name: String = "Nortetro Gate 1") = runBlocking { saveSettings(AppSettings(name, 10)) }

/** FileProvider caches each authority's roots statically, and they outlive the files dir of a test. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/**
 * Polls for up to 10 seconds until at least one node shows the text.
 */
fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
