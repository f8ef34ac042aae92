/*
 * Launches MainActivity with the application's own Koin graph and checks that the first screen is
 * Scan. The overlay setup dialog must also appear over it, since nothing here grants the overlay
 * permission.
 */
package cz.jalmevel.sort_hub

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        // The application starts a global Koin context on every launch, so it is stopped before
        // the next test starts another.
        stopKoin()
    }

    @Test
    fun startsOnScanScreenWithOverlaySetupDialog() {
        rule.onNodeWithText(rule.activity.getString(R.string.scan_title)).assertExists()
        rule.onNodeWithText(rule.activity.getString(R.string.scan_instruction)).assertExists()
        rule.onNodeWithText(rule.activity.getString(R.string.overlay_permission_title)).assertExists()
    }
}
