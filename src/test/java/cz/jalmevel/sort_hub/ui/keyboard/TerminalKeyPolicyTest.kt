/*
 * Checks how TerminalKeyPolicy maps hardware keycodes to navigation intents, and which keycodes it
 * counts as diagnostic-worthy.
 */
package cz.jalmevel.sort_hub.ui.keyboard

import android.view.KeyEvent.*
import cz.jalmevel.sort_hub.ui.keyboard.TerminalKeyIntent.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TerminalKeyPolicyTest {
    @Test
    fun mapsKeyDownsAndIgnoresKeyUpsAndOtherKeys() {
        // Four keys map to NEXT. Up maps to PREVIOUS, right to SECONDARY and left to BACK.
        mapOf(
            KEYCODE_DPAD_DOWN to NEXT, KEYCODE_DPAD_CENTER to NEXT, KEYCODE_ENTER to NEXT,
            KEYCODE_NUMPAD_ENTER to NEXT, KEYCODE_DPAD_UP to PREVIOUS, KEYCODE_DPAD_RIGHT to SECONDARY,
            KEYCODE_DPAD_LEFT to BACK,
        ).forEach { (key, intent) ->
            assertEquals(intent, TerminalKeyPolicy.intentFor(key, isKeyDown = true))
            // Key-up events never map to an intent, so each press is handled once, on key-down.
            assertNull(TerminalKeyPolicy.intentFor(key, isKeyDown = false))
        }
        // A key with no mapping, such as TAB, gives null.
        assertNull(TerminalKeyPolicy.intentFor(KEYCODE_TAB, isKeyDown = true))
    }

    @Test
    fun characterEntryKeysAreNotDiagnosticWorthy() {
        // Digits, letters, numpad digits, decimal and comma separators, space and the delete keys
        // are not diagnostic-worthy. The keycode is the assertion message.
        listOf(
            KEYCODE_0, KEYCODE_9, KEYCODE_A, KEYCODE_Z, KEYCODE_NUMPAD_0, KEYCODE_NUMPAD_9, KEYCODE_PERIOD,
            KEYCODE_COMMA, KEYCODE_NUMPAD_DOT, KEYCODE_NUMPAD_COMMA, KEYCODE_SPACE, KEYCODE_DEL, KEYCODE_FORWARD_DEL,
        ).forEach { assertFalse("$it", TerminalKeyPolicy.isDiagnosticWorthy(it)) }
        // Non-character keys are diagnostic-worthy, and so are ENTER and DPAD_DOWN even though
        // they also map to NEXT.
        listOf(KEYCODE_ENDCALL, KEYCODE_STAR, KEYCODE_CLEAR, KEYCODE_ALT_LEFT, KEYCODE_NUM_LOCK, KEYCODE_NUMPAD_DIVIDE,
            KEYCODE_ENTER, KEYCODE_DPAD_DOWN)
            .forEach { assertTrue("$it", TerminalKeyPolicy.isDiagnosticWorthy(it)) }
    }
}
