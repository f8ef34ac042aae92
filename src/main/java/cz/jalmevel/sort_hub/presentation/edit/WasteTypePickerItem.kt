/*
 * Places WasteTypePicker in a lazy list item, giving it the add-type focus requester that
 * WasteItemsColumn also receives.
 */
package cz.jalmevel.sort_hub.presentation.edit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

@Composable
internal fun LazyItemScope.WasteTypePickerItem(
    state: EditState,
    addTypeFocus: FocusRequester,
    onAction: (EditAction) -> Unit,
) {
    WasteTypePicker(state = state, focus = addTypeFocus, onAction = onAction)
}
