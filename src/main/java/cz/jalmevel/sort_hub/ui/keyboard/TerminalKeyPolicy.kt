package cz.jalmevel.sort_hub.ui.keyboard

import android.view.KeyEvent

/**
 * Pure key → intent mapping.
 */
object TerminalKeyPolicy {

    /**
     * Map an Android KeyEvent keyCode + action to a semantic [TerminalKeyIntent].
     * Returns null for key-up events and non-handled keys.
     *
     * Mapping:
     *  - KEYCODE_DPAD_DOWN       → NEXT
     *  - KEYCODE_DPAD_CENTER     → NEXT
     *  - KEYCODE_ENTER           → NEXT
     *  - KEYCODE_NUMPAD_ENTER    → NEXT
     *  - KEYCODE_DPAD_UP          → PREVIOUS
     *  - KEYCODE_DPAD_RIGHT      → SECONDARY
     *  - KEYCODE_DPAD_LEFT       → BACK
     */
    fun intentFor(keyCode: Int, isKeyDown: Boolean): TerminalKeyIntent? {
        // Every key-up gives null, including keys that are mapped on key-down, so callers treat
        // those as unhandled.
        if (!isKeyDown) return null
        return when (keyCode) {
            // DPAD_DOWN = 20, DPAD_CENTER = 23 → NEXT
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_CENTER -> TerminalKeyIntent.NEXT

            // DPAD_UP = 19 → PREVIOUS
            KeyEvent.KEYCODE_DPAD_UP -> TerminalKeyIntent.PREVIOUS

            // DPAD_RIGHT = 22 → SECONDARY
            KeyEvent.KEYCODE_DPAD_RIGHT -> TerminalKeyIntent.SECONDARY

            // DPAD_LEFT = 21 → BACK
            KeyEvent.KEYCODE_DPAD_LEFT -> TerminalKeyIntent.BACK

            // ENTER = 66, NUMPAD_ENTER = 160 → NEXT
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> TerminalKeyIntent.NEXT

            else -> null
        }
    }

    /**
     * Returns true when an unhandled key is "diagnostic-worthy".
     * Ignores digit keys (7–16), letter keys A–Z (29–54), numpad digits
     * (144–153), comma, period, numpad dot/comma, space, DEL and FORWARD_DEL.
     */
    fun isDiagnosticWorthy(keyCode: Int): Boolean {
        // The ranges rely on KeyEvent codes being contiguous: KEYCODE_0..KEYCODE_9 is 7..16.
        // Character-entry keys return false. Anything else returns true, including ENTER and the
        // DPAD keys. For example, 8 (KEYCODE_1) returns false and 20 (DPAD_DOWN) returns true.
        return when (keyCode) {
            // Digit keys 0-9 (7-16)
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> false
            // Letter keys A-Z (29-54)
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> false
            // Numpad digit keys 0-9 (144-153)
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> false
            // Punctuation
            KeyEvent.KEYCODE_PERIOD -> false
            // These codes are listed one by one because they fall outside the digit, letter and
            // numpad ranges.
            KeyEvent.KEYCODE_COMMA -> false
            KeyEvent.KEYCODE_NUMPAD_DOT -> false
            KeyEvent.KEYCODE_NUMPAD_COMMA -> false
            // Space
            KeyEvent.KEYCODE_SPACE -> false
            // DEL / backspace and forward delete
            KeyEvent.KEYCODE_DEL -> false
            KeyEvent.KEYCODE_FORWARD_DEL -> false
            // Everything else is diagnostic-worthy
            else -> true
        }
    }
}
