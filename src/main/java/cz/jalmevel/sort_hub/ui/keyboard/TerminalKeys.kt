package cz.jalmevel.sort_hub.ui.keyboard

import android.util.Log
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

private const val KEY_LOG_TAG = "SortHubKeys"

/**
 * Terminal console key handling.
 * Screens own only their callbacks; the [TerminalKeyPolicy.intentFor] mapping
 * lives in [TerminalKeyPolicy].
 *
 * Mapping:
 *  - KEYCODE_DPAD_DOWN       → next
 *  - KEYCODE_DPAD_CENTER     → next
 *  - KEYCODE_ENTER           → next
 *  - KEYCODE_NUMPAD_ENTER    → next
 *  - KEYCODE_DPAD_UP          → previous
 *  - KEYCODE_DPAD_RIGHT      → secondary (consumed only if [onSecondary] is set)
 *  - KEYCODE_DPAD_LEFT       → back (consumed only if [onBack] is set)
 */
fun Modifier.terminalKeys(
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onSecondary: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
): Modifier = onPreviewKeyEvent { event ->
    val keyCode = event.key.nativeKeyCode
    // Key-up and any other event type give a null intent and pass through unconsumed.
    val isKeyDown = event.type == KeyEventType.KeyDown
    val intent = TerminalKeyPolicy.intentFor(keyCode, isKeyDown)

    if (intent == null) {
        logUnhandled(keyCode, event.type)
        // Returning false lets the event continue to the focused child.
        return@onPreviewKeyEvent false
    }

    when (intent) {
        // NEXT and PREVIOUS are always consumed.
        TerminalKeyIntent.NEXT -> { onNext(); true }
        TerminalKeyIntent.PREVIOUS -> { onPrevious(); true }
        TerminalKeyIntent.SECONDARY -> {
            // With no callback this returns false, so DPAD_RIGHT falls through to default
            // handling.
            onSecondary?.invoke(); onSecondary != null
        }
        TerminalKeyIntent.BACK -> {
            onBack?.invoke(); onBack != null
        }
    }
}

private fun logUnhandled(keyCode: Int, type: KeyEventType) {
    // Character-entry keys pass unlogged; only keys worth a diagnosis reach the log.
    if (TerminalKeyPolicy.isDiagnosticWorthy(keyCode)) {
        Log.d(KEY_LOG_TAG, "Unhandled key $keyCode ($type)")
    }
}
