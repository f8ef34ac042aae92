/*
 * Holds at most one pending scan as observable state; submissions made while a scan is pending are
 * dropped until consume clears it.
 */
package cz.jalmevel.sort_hub.scanner

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ScannerInput {
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    fun submit(rawScan: String) {
        if (_pending.value == null) {
            _pending.value = rawScan
        }
    }

    fun consume() {
        _pending.value = null
    }
}
