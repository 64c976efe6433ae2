/*
 * Drives MainActivity's Compose screens under Robolectric and checks them against the
 * application's own repository: the setup prompt on home, saving and refusing site settings,
 * adding officers, and paging, search, filter and detail navigation in the key and contractor
 * registers. Records are seeded straight through the repository, while settings and officers go
 * through the screens and are confirmed by reading the repository's flows. Every check waits
 * through waitFor or waitUntil, so assertions run only once the screen or store has caught up with
 * a click.
 */
package za.co.nortetro

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import za.co.nortetro.data.RegisterRepository
import za.co.nortetro.data.closeRecord
import za.co.nortetro.domain.AppSettings
import za.co.nortetro.domain.RecordDraft
import za.co.nortetro.domain.RegisterRecord
import java.util.UUID

/**
 * The window is 2400dp tall, so a whole page of register rows is laid out and can be found without
 * scrolling.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the running activity's application, so each test sees the same repository the
     * screens use.
     */
    private val repository: RegisterRepository get() = (rule.activity.application as NorteTroApplication).repository

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun openSettings() {
        click("SETTINGS")
        rule.waitFor("Security officers")
    }

    private fun save(draft: RecordDraft): RegisterRecord = runBlocking {
        Thread.sleep(2) // distinct opening times, so newest-first has one order
        repository.saveNew(draft)
    }

    @Test
    fun homeShowsSetupPromptUntilSiteNameIsSaved() {
        rule.waitFor("OPEN SETTINGS")
        // With nothing saved, both counters show zero alongside the setup prompt.
        rule.onNodeWithText("0 on site").assertExists()
        rule.onNodeWithText("0 issued").assertExists()

        click("OPEN SETTINGS")
        rule.onNodeWithText("Site name").performTextInput("North Gate")
        click("Save site")
        // Waits for the save to reach the store before leaving, so home is rendered with the new
        // name.
        rule.waitUntil(5_000) { runBlocking { repository.settings.first() }.siteName == "North Gate" }
        rule.onNodeWithContentDescription("Back").performClick()

        rule.waitFor("North Gate")
        rule.onNodeWithText("OPEN SETTINGS").assertDoesNotExist()
    }

    @Test
    fun settingsSavePageSizeRefuseBlankNameAndShowStorage() {
        openSettings()
        // The register database counts: no photograph or draft is stored yet.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("This app uses", substring = true).fetchSemanticsNodes()
                .any { it.config[SemanticsProperties.Text].joinToString().startsWith("This app uses 0 B").not() }
        }

        // Saving an untouched form: the blank name is refused and settings stay at their defaults,
        // an empty name with page size 20.
        click("Save site")
        rule.waitFor("Enter the site name")
        assertEquals(AppSettings("", 20), runBlocking { repository.settings.first() })

        rule.onNodeWithText("Site name").performTextReplacement("Depot 4")
        // 50 is one of the page-size choices.
        click("50")
        click("Save site")
        rule.waitUntil(5_000) { runBlocking { repository.settings.first() } == AppSettings("Depot 4", 50) }
        rule.onNodeWithText("Enter the site name").assertDoesNotExist()
    }

    @Test
    fun officerIsAddedListedAndOfferedInForms() {
        openSettings()
        click("Add officer")
        // Adding with both fields empty shows both errors.
        rule.waitFor("Enter the officer's company number")
        rule.onNodeWithText("Enter the officer's full name").assertExists()

        rule.onNodeWithText("Officer Company Number").performTextInput(officer.companyNumber)
        rule.onNodeWithText("Officer Full Name").performTextInput(officer.fullName)
        click("Add officer")
        // The add succeeded once no text field still holds the name, since the form is cleared
        // after a successful add.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText(officer.fullName)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText(officer.companyNumber).assertExists()
        rule.onNodeWithText("Enter the officer's company number").assertDoesNotExist()
        assertEquals(listOf(officer), runBlocking { repository.officers.first() })

        rule.onNodeWithText("Site name").performTextInput("North Gate")
        click("Save site")
        rule.waitUntil(5_000) { runBlocking { repository.settings.first() }.siteName == "North Gate" }
        rule.onNodeWithContentDescription("Back").performClick()
        click("Keys")
        click("ISSUE KEY")
        // Scrolling to the entry fails unless the issue-key form lists the new officer as company
        // number and name.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("${officer.companyNumber} · ${officer.fullName}"))
    }

    @Test
    fun registersListOwnKindNewestFirstFindNarrowPageAndOpen() {
        // Site settings give page size 10, so the 11 keys below split into two pages.
        repository.saveSite()
        save(contractorDraft(rule.activity, UUID.randomUUID().toString(), company = "Acme Cabling"))
        val first = save(keyDraft(rule.activity, UUID.randomUUID().toString(), "K1"))
        (2..11).forEach { save(keyDraft(rule.activity, UUID.randomUUID().toString(), "K$it")) }
        // Returning K1 leaves one returned record among ten issued ones for the filter below.
        runBlocking { closeRecord(officer, repository, first.id, first.version) }

        click("Keys")
        rule.waitFor("11 records · Page 1 of 2")
        rule.onNodeWithText("Acme Cabling").assertDoesNotExist()
        val titles = rule.onAllNodesWithText("Key K", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // Page 1 holds the ten newest keys, K11 down to K2, and K1, the oldest, is alone on page
        // 2.
        assertEquals((11 downTo 2).map { "Key K$it" }, titles)
        click("Next")
        rule.waitFor("Key K1")
        rule.onNodeWithText("RETURNED", substring = true).assertExists()

        // Lower-case k7 still finds Key K7 and nothing else among K1 to K11.
        rule.onNodeWithText("Search keys").performTextInput("k7")
        rule.waitFor("1 record · Page 1 of 1")
        rule.onNodeWithText("Key K7").assertExists()
        rule.onNodeWithText("Search keys").performTextReplacement("")
        // With the search cleared, the issued filter leaves the ten unreturned keys, which now fit
        // on one page.
        click("Only issued")
        rule.waitFor("10 records · Page 1 of 1")

        rule.onNodeWithContentDescription("Back").performClick()
        click("Contractors")
        rule.waitFor("Acme Cabling")
        // The contractors register lists only its own kind.
        rule.onNodeWithText("Key K2").assertDoesNotExist()
        click("Acme Cabling")
        rule.waitFor("Record detail")
    }
}
