/*
 * One-off outcomes for the screen to act on: a snackbar message, or navigation back or to
 * scanning.
 */
package cz.jalmevel.sort_hub.presentation.edit

import cz.jalmevel.sort_hub.presentation.UiText

sealed interface EditEvent {
    data class ShowSnackbar(val message: UiText) : EditEvent
    data object NavigateBack : EditEvent
    data object NavigateToScan : EditEvent
}
