/*
 * Sealed scan outcomes: go to the summary, or show a snackbar message.
 */
package cz.jalmevel.sort_hub.presentation.scan

import cz.jalmevel.sort_hub.presentation.UiText

sealed interface ScanEvent {
    data object NavigateToSummary : ScanEvent

    data class ShowSnackbar(
        val message: UiText,
    ) : ScanEvent
}
