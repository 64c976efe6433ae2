/*
 * Robolectric UI tests of the booking-on and key-issue forms, covering draft handling and
 * corrections, run against MainActivity with native graphics on a tall screen so long forms need
 * less scrolling. setUp saves a site and one officer, so every form has a roster row to pick. The
 * helpers act as the user's hand: they find nodes, scrolling to them when needed, type, click and
 * go back. They also play the camera by writing a file where the capture request points and
 * returning a result through the shadow activity. Checks read the repository's records, the draft
 * file under filesDir and the share intents the activity starts.
 */
package za.co.nortetro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.ui.RegisterViewModel

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class FormsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application as NorteTroApplication
    private val repository get() = app.repository

    @Before
    fun setUp() {
        // Runs before every test, ahead of anything that shares a report.
        forgetFileProviderRoots()
        repository.saveSite()
        // The officer saved here appears on every form as a selectable row of number and name.
        runBlocking { repository.saveOfficer(officer) }
        rule.waitForIdle()
    }

    // ---- helpers: the user's hand ----

    /** The first node matching [matcher], scrolling the page's list to it when it is not composed yet. */
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolling happens only when no match is composed, and it always uses the first node that
        // can scroll to a child.
        if (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(matcher)
        }
        return rule.onAllNodes(matcher)[0]
    }

    /**
     * Matches text as a substring, so messages longer than the expected words still count.
     */
    private fun see(text: String) = node(hasText(text, substring = true))
    /**
     * Only clickable nodes match, so a label with the same text that is not a button is skipped.
     */
    private fun click(text: String) = node(hasText(text) and hasClickAction()).performClick().also { rule.waitForIdle() }
    private fun type(label: String, value: String) {
        node(hasSetTextAction() and hasText(label)).performTextReplacement(value)
        rule.waitForIdle()
    }

    private fun back() = rule.onNode(hasContentDescription("Back")).performClick().also { rule.waitForIdle() }

    private fun openForm(module: String, newButton: String) {
        click(module)
        click(newButton)
    }

    /** Plays the camera app: answers the app's pending capture request with [jpeg] bytes or a cancel. */
    private fun answerCamera(ok: Boolean = true, jpeg: Boolean = true) {
        rule.waitForIdle()
        val activity = rule.activity
        // Started-for-result intents are drained until the image capture request; earlier ones are
        // discarded. The sequence ends at the first null, so first throws if no capture request
        // was made.
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        @Suppress("DEPRECATION")
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The test assumes the output URI's last path segment names a file in
        // cache/capture-staging, which is where the picture is written.
        val file = File(File(activity.cacheDir, "capture-staging"), uri.lastPathSegment!!)
        // With jpeg false, plain text is written, so the app gets a file it cannot decode as a
        // picture.
        if (jpeg) writeJpeg(file) else file.writeText("not a picture")
        // The result carries no data intent, because the picture reaches the app through
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(request.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
    }

    private fun takePhoto() {
        // Each captured photo turns one TAKE PHOTO button into RETAKE PHOTO, so success is seen as
        // the count of RETAKE PHOTO rising, e.g. from 0 to 1 for the first contractor photo and
        // from 1 to 2 for the second.
        val before = rule.onAllNodesWithText("RETAKE PHOTO").fetchSemanticsNodes().size
        click("TAKE PHOTO")
        answerCamera()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("RETAKE PHOTO").fetchSemanticsNodes().size > before }
    }

    private fun fillContractor() {
        type("Company Name", "Acme Builders")
        type("Company Phone", "011 555 1234")
        type("Foreman Full Name", "Sipho Dlamini")
        type("Foreman Phone", "082 555 0000")
        // Two captures fill both contractor photo slots, which is why the saved record later has
        // two photos.
        takePhoto()
        takePhoto()
        type("Vehicle Registration", "CA 123-456")
        type("Number of Crew Including Foreman", "4")
        type("Where Working", "Block B")
        type("What Work Performing", "Plumbing")
        // Picks the roster officer saved in setUp as the opening officer.
        click("SO-101 · Thandi Mokoena")
    }

    /** The share the app started (the chooser's own intent when it went through the chooser). */
    private fun sharedIntent(): Intent {
        var started: Intent? = null
        // Every poll drains all started intents and keeps the last chooser or send. When a poll
        // finds none it keeps the earlier find, so a share seen once is not lost.
        rule.waitUntil(10_000) {
            started = generateSequence { shadowOf(rule.activity).nextStartedActivity }
                .lastOrNull { it.action == Intent.ACTION_CHOOSER || it.action == Intent.ACTION_SEND } ?: started
            started != null
        }
        @Suppress("DEPRECATION")
        return started!!.let { if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else it }
    }

    /**
     * Takes the first value emitted by the records flow.
     */
    private fun records() = runBlocking { repository.records.first() }

    // ---- jobs ----

    @Test
    fun contractorIsBookedOnAndItsCompanyAndForemanAreOfferedNextTime() {
        openForm("Contractors", "BOOK CONTRACTOR ON")
        fillContractor()
        click("SAVE")
        rule.waitUntil(10_000) { records().isNotEmpty() }

        // single also proves that exactly one record was stored.
        val saved = records().single()
        assertEquals("ON SITE", saved.status)
        assertEquals("Acme Builders", saved.visit?.companyName)
        assertEquals(2, saved.photos.size)
        assertEquals(officer, saved.openingOfficer)
        assertEquals("application/pdf", sharedIntent().type)

        back()
        click("BOOK CONTRACTOR ON")
        // A lowercase prefix of the saved company name is enough to bring up the saved company as
        // a suggestion.
        type("Company Name", "acme")
        click("Acme Builders · 011 555 1234")
        // Choosing the suggestion also fills in the foreman and reuses the foreman's saved
        // document.
        rule.waitFor("Using the saved document of Sipho Dlamini", substring = true)
        see("Sipho Dlamini")
        see("082 555 0000")
    }

    @Test
    fun keyIsIssuedItsLockIsSuggestedAndItCannotBeIssuedTwice() {
        openForm("Keys", "ISSUE KEY")
        type("Key Number", "K 12")
        type("What Lock Is Key For", "Store room")
        type("Issued To Name", "Lerato Mokoena")
        type("Purpose", "Stock count")
        takePhoto()
        click("SO-101 · Thandi Mokoena")
        click("SAVE")
        rule.waitUntil(10_000) { records().isNotEmpty() }
        assertEquals("ISSUED", records().single().status)
        assertEquals("Store room", records().single().key?.lockDescription)

        back()
        click("ISSUE KEY")
        // Written with different case and spacing from the first key number, yet still matched to
        // it, so the earlier lock is offered.
        type("Key Number", "k12")
        see("Previously used for: Store room")
        click("USE THIS LOCK")
        type("Issued To Name", "Pieter Botha")
        type("Purpose", "Repairs")
        takePhoto()
        click("SO-101 · Thandi Mokoena")
        click("SAVE")
        // A second issue of a key that is still out is refused. The form stays open, and only the
        // first record exists.
        rule.waitFor("This key is already issued", substring = true)
        see("Store room")
        rule.onNodeWithText("Issue Key").assertExists()
        assertEquals(1, records().size)
    }

    @Test
    fun incompleteFormShowsEachFieldErrorAndStays() {
        openForm("Contractors", "BOOK CONTRACTOR ON")
        // Saving an empty contractor form must show one error per required field and store
        // nothing.
        click("SAVE")
        rule.waitFor("Enter the company name")
        listOf(
            "Enter the company name",
            "Enter a valid company phone number",
            "Enter the foreman's full name",
            "Enter a valid foreman phone number",
            "Take a fresh photograph of the foreman",
            "Select the foreman's saved document or capture it",
            "Enter the registration or select No vehicle",
            "Enter where the team will work",
            "Describe the work being performed",
            "Enter the officer's company number",
            "Enter the officer's full name",
        ).forEach { see(it) }
        rule.onNodeWithText("Book Contractor On").assertExists()
        assertTrue(records().isEmpty())
    }

    @Test
    fun previewPdfSharesTheUnsavedRecord() {
        openForm("Contractors", "BOOK CONTRACTOR ON")
        // Preview stays disabled until the form is complete.
        rule.onNodeWithText("PREVIEW PDF").assertIsNotEnabled()
        fillContractor()
        rule.onNodeWithText("PREVIEW PDF").assertIsEnabled().performClick()

        val share = sharedIntent()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        // Previewing shares a PDF without saving a record.
        assertTrue(records().isEmpty())
    }

    @Test
    fun halfFilledFormSurvivesRecreationAndRestartAndIsDiscardedOnLeaving() {
        openForm("Contractors", "BOOK CONTRACTOR ON")
        type("Company Name", "Half Done Ltd")

        // Recreating the activity keeps the typed text on the form.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        see("Half Done Ltd")

        // A new view model, as after the process was killed, reads the draft file.
        rule.waitUntil(10_000) { File(app.filesDir, "drafts/current.json").let { it.exists() && "Half Done Ltd" in it.readText() } }
        val restarted = RegisterViewModel(app, SavedStateHandle(), repository)
        assertEquals("Half Done Ltd", restarted.form?.draft?.visit?.companyName)
        assertEquals(RecordKind.CONTRACTOR, restarted.form?.draft?.kind)

        back()
        // Keeping the draft on leaving puts a RESUME DRAFT card on home, which restores the typed
        // text.
        click("KEEP DRAFT + LEAVE")
        click("RESUME DRAFT")
        see("Half Done Ltd")

        back()
        click("DELETE DRAFT")
        rule.onNodeWithText("RESUME DRAFT").assertDoesNotExist()
        // Deleting the draft leaves the file holding the literal text null, and a new view model
        // then has no form.
        rule.waitUntil(10_000) { File(app.filesDir, "drafts/current.json").readText() == "null" }
        assertNull(RegisterViewModel(app, SavedStateHandle(), repository).form)
    }

    @Test
    fun cameraCancelReturnsToTheFormAndAFailedPictureCanBeRetaken() {
        openForm("Keys", "ISSUE KEY")
        click("TAKE PHOTO")
        // A cancelled capture returns to the form with the photo slot still empty.
        answerCamera(ok = false)
        see("Photo of Key")
        rule.onNodeWithText("TAKE PHOTO").assertExists()

        click("TAKE PHOTO")
        answerCamera(jpeg = false)
        // An unreadable picture brings up a message with CANCEL and TRY AGAIN; trying again starts
        // a new capture, which is answered with a real JPEG.
        rule.waitFor("could not be read", substring = true)
        rule.onNodeWithText("CANCEL").assertExists()
        rule.onNodeWithText("TRY AGAIN").performClick()
        answerCamera()
        rule.waitFor("RETAKE PHOTO")
    }

    @Test
    fun correctionThatChangesTheForemanNeedsFreshPhotographs() {
        // The record is saved straight into the repository; setUp has already saved the site.
        val visit = runBlocking { repository.saveNew(contractorDraft(rule.activity, "visit-1")) }
        click("Contractors")
        click("Acme Electrical")
        click("EDIT")
        click("CHANGE FOREMAN")
        type("Foreman Full Name", "Bongani Zulu")
        type("Foreman Phone", "083 111 2222")
        type("Reason for Correction", "Wrong foreman")
        // Index 1 selects the second pair of officer fields, the one for the correction.
        rule.onAllNodes(hasSetTextAction() and hasText("Officer Company Number"))[1].performTextReplacement(receiver.companyNumber)
        rule.onAllNodes(hasSetTextAction() and hasText("Officer Full Name"))[1].performTextReplacement(receiver.fullName)
        click("REVIEW CHANGES")
        click("SAVE CORRECTION")
        // A correction that changes the foreman but keeps the old photographs is refused until new
        // ones are taken.
        rule.waitFor("Take a fresh photograph of the foreman", substring = true)

        takePhoto()
        takePhoto()
        click("REVIEW CHANGES")
        click("SAVE CORRECTION")
        // Only after both photos are retaken does the correction save, as revision 1, with the new
        // foreman name.
        rule.waitUntil(10_000) { records().single().revision == 1 }
        assertEquals("Bongani Zulu", runBlocking { repository.record(visit.id) }?.visit?.foremanName)
    }

    @Test
    fun newRecordAndEditAskBeforeReplacingADraft() {
        // A saved key gives the test a record it can later open and edit while a draft exists.
        runBlocking { repository.saveNew(keyDraft(rule.activity, "loan-1")) }
        openForm("Keys", "ISSUE KEY")
        type("Key Number", "DRAFT-9")
        back()
        click("KEEP DRAFT + LEAVE")
        click("Keys")
        click("ISSUE KEY")
        // Starting a new record while a draft is kept asks first, and KEEP DRAFT returns to the
        // kept draft.
        see("Discard this unsaved draft?")
        click("KEEP DRAFT")
        see("DRAFT-9")

        back()
        click("KEEP DRAFT + LEAVE")
        click("Keys")
        click("Key K-17")
        click("EDIT")
        // Editing a saved record while a draft exists asks too; choosing EDIT + PICK NEW PHOTO
        // opens the saved record's values for editing.
        see("Edit this named record")
        click("EDIT + PICK NEW PHOTO")
        see("Edit Record")
        see("Plant room door")
    }
}
