/*
 * UI tests of the record detail screen, run under Robolectric against the real MainActivity and
 * the application's repository. Each test seeds records straight into the repository after saving
 * a site, then moves through the screens the way an officer would: home, register list, then the
 * record's row. Checks cover visible fields and photographs, the stored record after closing or
 * correcting it, and the intents the activity starts. Started intents are only read back from
 * Robolectric's shadow activity and never launched. Each read removes one intent from the queue,
 * so successive reads within a test see successive starts.
 */
package za.co.nortetro

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import za.co.nortetro.domain.RecordDraft
import za.co.nortetro.domain.RegisterRecord

@RunWith(AndroidJUnit4::class)
class DetailTest {
    /**
     * A fresh MainActivity is launched for every test by this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() = forgetFileProviderRoots()

    private val activity get() = rule.activity
    /**
     * The repository is taken from the running application object, so records seeded here are what
     * the activity's screens load.
     */
    private val repository get() = (activity.application as NorteTroApplication).repository

    private fun saveNew(draft: RecordDraft): RegisterRecord {
        // The site is saved before each record, and this is the site the record is then tied to;
        // recordOfAnotherSiteIsNotClosedHere relies on changing it afterwards.
        repository.saveSite()
        // saveNew suspends, so the test thread blocks until the record is stored and returned with
        // its id.
        return runBlocking { repository.saveNew(draft) }
    }

    private fun visit() = saveNew(contractorDraft(activity, "visit-1"))

    private fun key() = saveNew(keyDraft(activity, "loan-1"))

    /** Home -> register -> the record's row, as the officer opens it. */
    private fun open(module: String, row: String) {
        rule.onNodeWithText(module).performClick()
        // The list fills after navigation, so the row's text is awaited before it is clicked.
        rule.waitFor(row)
        rule.onNodeWithText(row).performClick()
        rule.waitForIdle()
    }

    /**
     * Uses the single node that can scroll, so items of a lazy list that are not yet composed can
     * be brought into view before they are checked.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = rule.onNode(hasScrollAction()).performScrollToNode(matcher)

    private fun seen(text: String) {
        scrollTo(hasText(text))
        // The same text can appear in several nodes, so only the first match must be displayed.
        rule.onAllNodesWithText(text).onFirst().assertIsDisplayed()
    }

    private fun click(text: String) {
        scrollTo(hasText(text))
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    private fun photoShown(label: String) {
        scrollTo(hasText(label))
        // Photographs appear asynchronously, so the test waits up to five seconds for a node
        // carrying the photo's content description.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun started(): Intent {
        // peekNextStartedActivity leaves the queue untouched while polling; nextStartedActivity
        // then removes the intent, so a second call in the same test waits for the next start.
        rule.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * The test fails right here if the record is not stored.
     */
    private fun saved(id: String) = runBlocking { repository.record(id) }!!

    @Test
    fun detailShowsEveryFieldAndPhotographOfVisitAndKey() {
        val record = visit()
        // A key record is saved too, so the same test can go back and open it from the Keys
        // register.
        key()
        open("Contractors", "Acme Electrical")
        listOf(
            "ON SITE", "Acme Electrical", "011 555 1234", "Sipho Dlamini", "082 555 6789", "CA 123-456", "4",
            "Block B roof", "Replace cabling", record.id, "Nortetro Gate 1", "SO-101 · Thandi Mokoena",
        ).forEach(::seen)
        photoShown("Foreman photograph")
        photoShown("ID / driving licence / passport")

        // Two back presses go from the detail screen to the list and then to home, where the Keys
        // tile can be clicked.
        repeat(2) { rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        open("Keys", "Key K-17")
        listOf("ISSUED", "K-17", "Plant room door", "Lerato Khumalo", "Pump service").forEach(::seen)
        photoShown("Key photograph")
    }

    @Test
    fun bookingOffRefusesBlankOfficerThenSavesOffSiteAtDeviceTimeAndOffersReport() {
        val record = visit()
        open("Contractors", "Acme Electrical")
        click("Mark contractor booked off")
        // Confirming with blank officer fields must show both officer errors and leave the record
        // open, with closedAt still null.
        rule.onNodeWithText("Confirm").performClick()
        rule.waitFor("Enter the officer's company number")
        rule.onNodeWithText("Enter the officer's full name").assertIsDisplayed()
        assertEquals(null, saved(record.id).closedAt)

        rule.onNode(hasSetTextAction() and hasText("Officer Company Number")).performTextReplacement(receiver.companyNumber)
        rule.onNode(hasSetTextAction() and hasText("Officer Full Name")).performTextReplacement(receiver.fullName)
        // Captured just before confirming, so a closedAt between this value and the current time
        // shows the device clock was used.
        val before = System.currentTimeMillis()
        rule.onNodeWithText("Confirm").performClick()
        rule.waitUntil(5_000) { saved(record.id).closedAt != null }
        val closed = saved(record.id)

        assertEquals("OFF SITE", closed.status)
        assertTrue(closed.closedAt!! in before..System.currentTimeMillis())
        assertEquals(receiver, closed.closingOfficer)
        // Closing the record also offers the report through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        seen("OFF SITE")
        // Once off site, the booking-off action is no longer offered.
        rule.onAllNodesWithText("Mark contractor booked off").assertCountEquals(0)
    }

    @Test
    fun keyReturnTakesTheOfficerFromTheRosterAndSavesReturned() {
        val record = key()
        // Saving the officer puts them on the roster, and the close dialog lists them as a row of
        // number and name to pick.
        runBlocking { repository.saveOfficer(receiver) }
        open("Keys", "Key K-17")
        click("Mark key returned")
        rule.waitFor("SO-202 · Johan Botha")
        rule.onNodeWithText("SO-202 · Johan Botha").performClick()
        rule.onNodeWithText("Confirm").performClick()
        rule.waitUntil(5_000) { saved(record.id).closedAt != null }

        assertEquals("RETURNED", saved(record.id).status)
        assertEquals(receiver, saved(record.id).closingOfficer)
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        // This note about the issued-to name is expected on a returned key.
        seen("Issued-to name identifies the original recipient; it does not identify who physically returned the key.")
    }

    @Test
    fun correctionIsReviewedSavedAsRevisionOneAndHistoryOpensTheEarlierSnapshot() {
        val record = key()
        open("Keys", "Key K-17")
        click("EDIT")
        scrollTo(hasSetTextAction() and hasText("Purpose"))
        rule.onNode(hasSetTextAction() and hasText("Purpose")).performTextReplacement("Meter reading")
        scrollTo(hasSetTextAction() and hasText("Reason for Correction"))
        rule.onNode(hasSetTextAction() and hasText("Reason for Correction")).performTextReplacement("Wrong purpose written")
        // More than one pair of officer fields is on screen, and the last pair is the one filled
        // for the correction.
        rule.onAllNodes(hasSetTextAction() and hasText("Officer Company Number")).onLast().performTextReplacement(receiver.companyNumber)
        rule.onAllNodes(hasSetTextAction() and hasText("Officer Full Name")).onLast().performTextReplacement(receiver.fullName)
        click("REVIEW CHANGES")
        // The review lists the changed field as old value -> new value before anything is saved.
        seen("Pump service -> Meter reading")
        click("SAVE CORRECTION")
        // The first correction raises the revision from 0 to 1.
        rule.waitUntil(5_000) { saved(record.id).revision == 1 }

        assertEquals("Meter reading", saved(record.id).key?.purpose)
        seen("AMENDED · revision 1")
        click("CHANGE HISTORY")
        rule.waitFor("Revision 1")
        rule.onNodeWithText("Reason: Wrong purpose written").assertIsDisplayed()
        rule.onNodeWithText("Revision 1").performClick()
        rule.waitForIdle()
        // Opening revision 1 in the history shows the snapshot as it was before that correction,
        // with the old purpose.
        seen("Earlier version, revision 0, as it was saved before a later correction. It is shown read-only.")
        seen("Pump service")
    }

    @Test
    fun shareReportBuildsPdfWithAPagePerPhotographAndOpensTheChooser() {
        visit()
        open("Contractors", "Acme Electrical")
        click("SHARE REPORT")
        val chooser = started()

        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("application/pdf", send.type)
        // single fails unless exactly one PDF sits in cache/reports. The file is read as
        // ISO-8859-1 so each byte maps to one character, and the regex counts page objects while
        // the lookahead skips the /Pages tree node.
        val pdf = activity.cacheDir.resolve("reports").listFiles()!!.single { it.extension == "pdf" }
        // One text page and the two photographs.
        assertEquals(3, Regex("/Type\\s*/Page\\b(?!s)").findAll(pdf.readText(Charsets.ISO_8859_1)).count())
    }

    @Test
    fun sharePhotosSendsEveryPhotographToWhatsAppWhenItResolves() {
        val record = visit()
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.ContactPicker")
        // The fake package registers an activity that accepts SEND_MULTIPLE of image/jpeg, so a
        // lookup for that intent resolves to it.
        shadowOf(activity.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = whatsapp.packageName })
            addActivityIfNotPresent(whatsapp)
            addIntentFilterForActivity(
                whatsapp,
                IntentFilter(Intent.ACTION_SEND_MULTIPLE).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/jpeg") },
            )
        }
        open("Contractors", "Acme Electrical")
        click("SHARE PHOTOS")
        val sent = started()

        // The intent goes straight to that package rather than through a chooser.
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        @Suppress("DEPRECATION")
        val uris = sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Each stored photograph is sent as its own content URI.
        assertEquals(record.photos.size, uris.size)
        assertTrue(uris.all { it.scheme == "content" })
    }

    @Test
    fun callButtonsDialTheCompanyAndTheForeman() {
        visit()
        open("Contractors", "Acme Electrical")
        click("Call Company phone")
        started().let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            // The dial URI keeps the number exactly as typed, spaces included.
            assertEquals("tel:011 555 1234", it.data.toString())
        }
        click("Call Foreman phone")
        assertEquals("tel:082 555 6789", started().data.toString())
    }

    @Test
    fun recordOfAnotherSiteIsNotClosedHere() {
        visit()
        // Changing the saved site after the record was created leaves the record tied to the
        // earlier site, so this phone shows where it must be closed and offers no booking-off
        // action.
        repository.saveSite("Gate 2")
        open("Contractors", "Acme Electrical")
        seen("This issue's record is active at Nortetro Gate 1. Return happens there.")
        rule.onAllNodesWithText("Mark contractor booked off").assertCountEquals(0)
    }
}
