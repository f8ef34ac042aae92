/*
 * Wraps the waste item column in a full-width outlined panel so that it can be placed as a single
 * entry of a lazy list. The state, focus map, action handler and both focus requesters are passed
 * straight through unchanged.
 */
package cz.jalmevel.sort_hub.presentation.edit

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import cz.jalmevel.sort_hub.ui.components.OutlinedPanel

@Composable
internal fun LazyItemScope.WasteItemsPanelItem(
    state: EditState,
    rowFocus: Map<String, RowFocus>,
    onAction: (EditAction) -> Unit,
    addTypeFocus: FocusRequester,
    saveFocus: FocusRequester,
) {
    OutlinedPanel(modifier = Modifier.fillMaxWidth()) {
        WasteItemsColumn(
            state = state,
            rowFocus = rowFocus,
            onAction = onAction,
            addTypeFocus = addTypeFocus,
            saveFocus = saveFocus,
        )
    }
}
