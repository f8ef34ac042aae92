/*
 * Exercises the summary screen against the FakeWasteDataSource held in fake. Tests flip its
 * blockNext and nextError flags to steer the calls that follow. Each scan submits a link through
 * ScannerInput and waits for idle, and the checks then look at rendered text, tagged nodes and
 * ActiveWasteSession. The cases are a normal visit and a blocked one, the license plate dialog
 * with its keyboard gate, a complete that fails and then succeeds, and the confirm dialogs for
 * back and for a new scan.
 */
package cz.jalmevel.sort_hub.presentation.summary

import android.view.inputmethod.EditorInfo
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.jalmevel.sort_hub.KoinOverrideRule
import cz.jalmevel.sort_hub.MainActivity
import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.data.FakeWasteDataSource
import cz.jalmevel.sort_hub.domain.ActiveWasteSession
import cz.jalmevel.sort_hub.domain.DataError
import cz.jalmevel.sort_hub.domain.WasteRemoteDataSource
import cz.jalmevel.sort_hub.scanner.ScannerInput
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.dsl.module
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
class SummaryScreenTest {
    /**
     * One instance exists per test and is handed to Koin, so the test can change its flags between
     * scans.
     */
    private val fake = FakeWasteDataSource()

    @get:Rule(order = 0)
    val koin = KoinOverrideRule {
        ShadowSettings.setCanDrawOverlays(true) // no overlay setup dialog over the screen
        module { single<WasteRemoteDataSource> { fake } }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int) = rule.activity.getString(id)
    /**
     * The unmerged tree lets a text inside a merged row be matched on its own.
     */
    private fun node(text: String) = rule.onNodeWithText(text, useUnmergedTree = true)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private val session get() = GlobalContext.get().get<ActiveWasteSession>()
    private val input get() = GlobalContext.get().get<ScannerInput>()

    private fun scan(code: String = "A") {
        input.submit("sorthub://scan?code=$code")
        rule.waitForIdle()
    }

    /**
     * Sends back through the activity's OnBackPressedDispatcher on the UI thread instead of
     * through a key event.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun normalVisitRendersAndEditOpensEditScreen() {
        scan()
        listOf("Jan Novák", "Planá", "Sběrný dvůr Planá", "1AB 1234", "Stavební suť", "250 kg", "Elektrozařízení", "1 ks")
            .forEach { node(it).assertExists() }
        rule.onAllNodesWithContentDescription(s(R.string.hazard_mark_description)).assertCountEquals(1)
        rule.onNodeWithTag(TAG_LEGAL_ENTITY_BANNER).assertDoesNotExist()
        node(s(R.string.summary_create)).assertDoesNotExist()
        rule.onNodeWithTag(TAG_EDIT_ACTION).performClick()
        node(s(R.string.edit_save)).assertExists()
    }

    @Test
    fun blockedVisitShowsOnlyReasonAndBackAndIsReplacedAtOnce() {
        fake.blockNext = true
        scan()
        node("Jan Novák").assertExists()
        rule.onNodeWithTag(TAG_BLOCKED_REASON).assertExists()
        node(FakeWasteDataSource.BLOCK_REASON).assertExists()
        // A blocked visit hides the waste list, complete, edit, create and the plate edit control,
        // and leaves only the reason and a back button.
        listOf(R.string.summary_waste_list_title, R.string.summary_complete, R.string.summary_edit, R.string.summary_create)
            .forEach { node(s(it)).assertDoesNotExist() }
        rule.onNodeWithTag(TAG_LICENSE_PLATE_EDIT).assertDoesNotExist()
        click(s(R.string.summary_blocked_back))
        node(s(R.string.scan_title)).assertExists()
        assertNull(session.blocked.value)

        // A scan is made with blockNext still set, then scan B with the flag cleared. B's 250 kg
        // row shows with no replace dialog.
        scan()
        fake.blockNext = false
        scan("B")
        node("250 kg").assertExists()
        node(s(R.string.dialog_replace_visitor_title)).assertDoesNotExist()
    }

    @Test
    fun plateDialogConfirmsTrimmedBlankOrCancelsAndResetsKeyboard() {
        scan()
        // field is the single node with a set-text action, which is the plate input. imeOn asks
        // the root view for an input connection using a fresh EditorInfo, and a null result means
        // the keyboard cannot attach.
        val field = rule.onNode(hasSetTextAction())
        // the gate lets the IME connect to the field only while the control is enabled
        fun imeOn() = (field.fetchSemanticsNode().root as ViewRootForTest).view.onCreateInputConnection(EditorInfo()) != null
        fun edit(text: String) {
            rule.onNodeWithTag(TAG_LICENSE_PLATE_EDIT).performClick()
            field.performTextClearance()
            field.performTextInput(text)
        }
        // Spaces around the plate are trimmed on confirm, and the trimmed value reaches the
        // session.
        edit(" 2CD 5678  ")
        click(s(R.string.action_confirm))
        node("2CD 5678").assertExists()
        assertEquals("2CD 5678", session.current.value?.licensePlate)

        // Reopening the dialog prefills the current plate with the keyboard off. The toggle turns
        // the keyboard on and swaps to the hide description, and cancel then discards the typed X.
        rule.onNodeWithTag(TAG_LICENSE_PLATE_EDIT).performClick()
        field.assertTextContains("2CD 5678")
        assertFalse(imeOn())
        rule.onNodeWithContentDescription(s(R.string.summary_license_plate_keyboard_description)).performClick()
        rule.onNodeWithContentDescription(s(R.string.summary_license_plate_keyboard_hide_description)).assertExists()
        assertTrue(imeOn())
        field.performTextClearance()
        field.performTextInput("X")
        click(s(R.string.action_cancel))
        field.assertDoesNotExist()
        node("2CD 5678").assertExists()

        // Reopening resets the keyboard to off. Confirming a blank plate clears it, so the add
        // prompt shows and the session's plate becomes null.
        edit("   ")
        rule.onNodeWithContentDescription(s(R.string.summary_license_plate_keyboard_description)).assertExists()
        assertFalse(imeOn())
        click(s(R.string.action_confirm))
        node(s(R.string.summary_license_plate_add)).assertExists()
        assertNull(session.current.value?.licensePlate)

        edit("Y")
        // System back closes the dialog without saving Y.
        Espresso.pressBack()
        field.assertDoesNotExist()
        node(s(R.string.summary_license_plate_add)).assertExists()
    }

    @Test
    fun completeErrorKeepsSessionForRetryThenNewScanReplacesAtOnce() {
        scan()
        // With nextError set, the complete call fails with SERVER_ERROR. The session is kept for a
        // retry and no success screen appears.
        fake.nextError = DataError.Network.SERVER_ERROR
        click(s(R.string.summary_complete))
        rule.waitUntil { rule.onAllNodesWithText(s(R.string.error_server)).fetchSemanticsNodes().isNotEmpty() }
        assertNotNull(session.current.value)
        node(s(R.string.summary_success_title)).assertDoesNotExist()

        fake.nextError = null
        rule.mainClock.advanceTimeBy(10_000) // the snackbar covers the button until it times out
        // With the error cleared, the retry succeeds. A blocked scan made on the success screen
        // then replaces it at once, with no dialog.
        click(s(R.string.summary_complete))
        node(s(R.string.summary_success_title)).assertExists()
        fake.blockNext = true
        scan("B")
        rule.onNodeWithTag(TAG_BLOCKED_REASON).assertExists()
    }

    @Test
    fun backAsksBeforeDiscarding() {
        scan()
        // The first back asks before discarding, and cancel keeps the visit. A second back
        // followed by confirm clears the session and returns to scan.
        back()
        click(s(R.string.action_cancel))
        node(s(R.string.dialog_discard_session_title)).assertDoesNotExist()
        node("Jan Novák").assertExists()
        back()
        click(s(R.string.dialog_discard_session_confirm))
        node(s(R.string.scan_title)).assertExists()
        assertNull(session.current.value)
    }

    @Test
    fun newScanAsksBeforeReplacingVisitor() {
        scan()
        // Scan B over a live visit asks first, and cancel clears the pending scan and keeps the
        // current visitor.
        scan("B")
        click(s(R.string.action_cancel))
        node(s(R.string.dialog_replace_visitor_title)).assertDoesNotExist()
        assertNull(input.pending.value)
        node("Jan Novák").assertExists()

        // blockNext is set only after scan C is submitted, and the blocked reason still shows
        // after confirm, so the fake is queried only after confirmation.
        scan("C")
        fake.blockNext = true
        click(s(R.string.dialog_replace_visitor_confirm))
        rule.onNodeWithTag(TAG_BLOCKED_REASON).assertExists()
    }
}
