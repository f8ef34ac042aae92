package cz.jalmevel.sort_hub.presentation.edit

import androidx.compose.ui.focus.FocusRequester

/**
 * Focus requesters for one waste-item row in the edit list: one for the row's
 * input field and one for its delete button.
 */
internal class RowFocus {
    /**
     * Each instance creates its own requesters, so every row needs its own RowFocus.
     */
    val field = FocusRequester()
    val delete = FocusRequester()
}
