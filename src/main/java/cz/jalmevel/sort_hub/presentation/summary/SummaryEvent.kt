/*
 * One-time signals from the summary view model: show a snackbar message, or navigate to edit or
 * scan.
 */
package cz.jalmevel.sort_hub.presentation.summary

import cz.jalmevel.sort_hub.presentation.UiText

sealed interface SummaryEvent {
    data class ShowSnackbar(val message: UiText) : SummaryEvent
    data object NavigateToEdit : SummaryEvent
    data object NavigateToScan : SummaryEvent
}
