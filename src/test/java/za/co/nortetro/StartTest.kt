/*
 * Checks that a register file which is not an SQLite database makes the app show its load error
 * page and leaves the file untouched.
 */
package za.co.nortetro

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun unreadableRegisterShowsTheLoadErrorPageAndIsKept() {
        val context: Context = ApplicationProvider.getApplicationContext()
        // 3,000 characters of plain text with no SQLite header.
        val garbage = "not a register ".repeat(200)
        val file = context.getDatabasePath("site-register.db").apply { parentFile?.mkdirs(); writeText(garbage) }

        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitFor("The register database cannot be opened", substring = true)
        }

        // The text is unchanged, so the app neither deleted nor replaced the unreadable file.
        assertEquals(garbage, file.readText())
    }
}
