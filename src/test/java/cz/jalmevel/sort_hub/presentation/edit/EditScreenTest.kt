/*
 * Drives the edit screen end to end under Robolectric. Each test submits a scan link through
 * ScannerInput, waits for the summary and opens edit, then checks rows, validation, focus, key
 * handling or the replace-visitor dialog. The Koin rule at order 0 swaps in FakeWasteDataSource
 * before the activity rule at order 1 starts MainActivity, so every screen reads the fake's visit.
 * Results are checked in the rendered UI and also in the ActiveWasteSession and ScannerInput
 * singletons, which are fetched from Koin's global context.
 */
package cz.jalmevel.sort_hub.presentation.edit

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.jalmevel.sort_hub.KoinOverrideRule
import cz.jalmevel.sort_hub.MainActivity
import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.data.FakeWasteDataSource
import cz.jalmevel.sort_hub.domain.ActiveWasteSession
import cz.jalmevel.sort_hub.domain.WasteRemoteDataSource
import cz.jalmevel.sort_hub.presentation.summary.TAG_EDIT_ACTION
import cz.jalmevel.sort_hub.scanner.ScannerInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.dsl.module
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class EditScreenTest {
    /**
     * The lower order makes this rule the outer one, so the fake remote data source is registered
     * before the activity rule at order 1 launches MainActivity.
     */
    @get:Rule(order = 0)
    val koin = KoinOverrideRule { module { single<WasteRemoteDataSource> { FakeWasteDataSource() } } }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val rubble = "Stavební suť"
    private val electro = "Elektrozařízení"
    /**
     * This is a getter, not a cached value, so each read resolves the singleton from whichever
     * Koin context is current for the running test.
     */
    private val session get() = GlobalContext.get().get<ActiveWasteSession>()
    private val scanner get() = GlobalContext.get().get<ScannerInput>()
    private fun s(id: Int) = rule.activity.getString(id)
    private fun text(id: Int) = rule.onNodeWithText(s(id))
    /**
     * A quantity field is found by its content description, which is the edit_quantity_description
     * string, a space, and the waste type name, for example that string followed by " Stavební
     * suť".
     */
    private fun field(name: String) = rule.onNodeWithContentDescription("${s(R.string.edit_quantity_description)} $name")
    /**
     * A delete button is found by the formatted edit_delete_description string, with the type name
     * as its only argument.
     */
    private fun delete(name: String) = rule.onNodeWithContentDescription(rule.activity.getString(R.string.edit_delete_description, name))

    /**
     * The summary counts as loaded once any node tagged TAG_EDIT_ACTION exists; the wait fails
     * after 5 seconds.
     */
    private fun waitForSummary() =
        rule.waitUntil(5_000) { rule.onAllNodesWithTag(TAG_EDIT_ACTION).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Leaves the test on the edit screen with the fake's visit loaded: it submits code X, waits
     * for the summary, taps edit and lets the UI settle.
     */
    private fun openEdit() {
        scanner.submit("sorthub://scan?code=X")
        waitForSummary()
        rule.onNodeWithTag(TAG_EDIT_ACTION).performClick()
        rule.waitForIdle()
    }

    @Test
    fun rowsShowAndEditedQuantitySavesToSummary() {
        openEdit()
        // The fake visit has two rows, rubble in kg and electronics in ks, and exactly one hazard
        // mark is shown between them.
        rule.onAllNodesWithContentDescription(s(R.string.hazard_mark_description)).assertCountEquals(1)
        rule.onNodeWithText("kg").assertExists()
        rule.onNodeWithText("ks").assertExists()
        field(rubble).performTextReplacement("12.50")
        field(rubble).assertTextEquals("12.50")
        // Saving closes the edit screen. The summary then shows 12.5, the session holds 12.5 for
        // the first row and 1.0 for the second, and hasLocalChanges turns true.
        text(R.string.edit_save).performClick()
        rule.waitForIdle()
        text(R.string.edit_save).assertDoesNotExist()
        rule.onNodeWithText("12.5", substring = true).assertExists()
        assertEquals(listOf(12.5, 1.0), session.current.value!!.items.map { it.value })
        assertTrue(session.hasLocalChanges.value)
    }

    @Test
    fun invalidQuantityShowsErrorAndBlocksSave() {
        openEdit()
        // Zero, a negative number, non-numeric text, an empty string, Infinity and NaN are each
        // kept in the field as typed, but each one shows the error and disables save.
        for (bad in listOf("0", "-2", "abc", "", "Infinity", "NaN")) {
            field(rubble).performTextReplacement(bad)
            field(rubble).assertTextEquals(bad)
            text(R.string.edit_quantity_error).assertExists()
            text(R.string.edit_save).assertIsNotEnabled()
        }
        // A positive fraction clears the error and enables save again.
        field(rubble).performTextReplacement("0.5")
        text(R.string.edit_quantity_error).assertDoesNotExist()
        text(R.string.edit_save).assertIsEnabled()
    }

    @Test
    fun deleteMovesFocusToSuccessorThenToAddType() {
        openEdit()
        // Deleting the first row moves focus to the row that followed it. Deleting the last
        // remaining row moves focus to the add-type button, and with no rows left save is
        // disabled.
        delete(rubble).performClick()
        rule.onNodeWithText(rubble).assertDoesNotExist()
        field(electro).assertIsFocused()
        delete(electro).performClick()
        text(R.string.edit_add_type).assertIsFocused()
        text(R.string.edit_save).assertIsNotEnabled()
    }

    @Test
    fun addTypeOffersUnlistedTypesAndAddsFocusedEmptyRow() {
        openEdit()
        text(R.string.edit_add_type).performClick()
        // The picker offers only types not already on the visit, so rubble's name appears just
        // once, on its existing row.
        rule.onAllNodesWithText(rubble).assertCountEquals(1)
        rule.onNodeWithText("Izolace").performClick()
        // The picked type is appended as an empty, focused row, and save stays disabled until a
        // valid quantity is typed into it.
        field("Izolace").assertIsFocused().assertTextEquals("")
        text(R.string.edit_save).assertIsNotEnabled()
        field("Izolace").performTextReplacement("3")
        text(R.string.edit_save).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Izolace").assertExists()
        // The new row is saved after the existing ones, so the session's type ids are rubble,
        // electronics, insulation in that order.
        assertEquals(listOf("rubble", "electronics", "insulation"), session.current.value!!.items.map { it.wasteType.id })
    }

    @Test
    fun scanAgainConfirmOpensScan() {
        openEdit()
        // Scan-again on the edit screen asks with the editing variant of the replace-visitor
        // message. Confirming clears the session and returns to the scan screen.
        rule.onNodeWithContentDescription(s(R.string.edit_scan_again)).performClick()
        text(R.string.dialog_replace_visitor_message_editing).assertExists()
        text(R.string.dialog_replace_visitor_confirm).performClick()
        rule.waitForIdle()
        text(R.string.scan_title).assertExists()
        assertNull(session.current.value)
    }

    @Test
    fun scanWhileEditingAsksFirst() {
        openEdit()
        field(rubble).performTextReplacement("7")
        // A scan that arrives during editing raises the replace dialog. Cancel drops the pending
        // scan and keeps the unsaved text in the field.
        scanner.submit("sorthub://scan?code=Y")
        rule.waitForIdle()
        text(R.string.action_cancel).performClick()
        rule.waitForIdle()
        assertNull(scanner.pending.value)
        field(rubble).assertTextEquals("7")
        // Back leaves edit without saving and without any dialog, so the session still holds the
        // original 250.0 and reports no local changes.
        rule.onNodeWithContentDescription(s(R.string.action_back)).performClick()
        rule.waitForIdle()
        text(R.string.dialog_replace_visitor_title).assertDoesNotExist()
        assertEquals(250.0, session.current.value!!.items[0].value)
        assertFalse(session.hasLocalChanges.value)

        // In the second round edit is reopened, and confirming the dialog for scan Y loads the new
        // visit and consumes the pending scan.
        rule.onNodeWithTag(TAG_EDIT_ACTION).performClick()
        rule.waitForIdle()
        scanner.submit("sorthub://scan?code=Y")
        rule.waitForIdle()
        text(R.string.dialog_replace_visitor_confirm).performClick()
        waitForSummary()
        assertNull(scanner.pending.value)
    }

    @Test
    fun dpadAndEnterMoveFocusAndUnhandledKeysAreLogged() {
        openEdit()
        // Down and Enter move focus to the next quantity field, and Up moves it to the previous
        // one. Right from a field moves focus to that row's delete button.
        field(rubble).assertIsFocused().performKeyInput { pressKey(Key.DirectionDown) }
        field(electro).assertIsFocused().performKeyInput { pressKey(Key.DirectionUp) }
        field(rubble).assertIsFocused().performKeyInput { pressKey(Key.Enter) }
        field(electro).assertIsFocused().performKeyInput { pressKey(Key.DirectionRight) }
        delete(electro).assertIsFocused()
        // While the field holds an invalid value, Down does not move focus away from it.
        field(rubble).performTextReplacement("0")
        field(rubble).performKeyInput { pressKey(Key.DirectionDown) }
        field(rubble).assertIsFocused()
        // F1 must be logged under SortHubKeys as an unhandled key, and the digit must not be; 131
        // and 12 are the Android KeyEvent codes for F1 and 5.
        field(rubble).performKeyInput { pressKey(Key.F1); pressKey(Key.Five) }
        val logs = ShadowLog.getLogsForTag("SortHubKeys").map { it.msg }
        assertTrue(logs.any { it.startsWith("Unhandled key 131 ") })
        assertTrue(logs.none { it.startsWith("Unhandled key 12 ") })
    }
}
