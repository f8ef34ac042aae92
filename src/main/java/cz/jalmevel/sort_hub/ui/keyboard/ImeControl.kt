package cz.jalmevel.sort_hub.ui.keyboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Controls terminal text-input suppression. Hiding or showing advances
 * [generation], forcing Compose to reevaluate the platform text-input
 * interceptor.
 */
class ImeControl {
    var isEnabled by mutableStateOf(false)
        private set

    var generation by mutableIntStateOf(0)
        private set

    fun show() {
        isEnabled = true
        // Advancing on every call, even when isEnabled is already true, changes the remember key
        // in TerminalImeGate, so a fresh interceptor is built.
        generation++
    }

    fun hide() {
        isEnabled = false
        generation++
    }

    fun toggle() {
        if (isEnabled) hide() else show()
    }
}
