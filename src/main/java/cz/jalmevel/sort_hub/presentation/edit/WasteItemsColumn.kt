/*
 * Lays out the waste items as a top-aligned column of editable rows separated by dividers. Each
 * row gets its focus neighbours, and its quantity and delete events are reported keyed by item id.
 */
package cz.jalmevel.sort_hub.presentation.edit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import cz.jalmevel.sort_hub.ui.components.PanelRowDivider

@Composable
internal fun WasteItemsColumn(
    state: EditState,
    rowFocus: Map<String, RowFocus>,
    onAction: (EditAction) -> Unit,
    addTypeFocus: FocusRequester,
    saveFocus: FocusRequester,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        state.items.forEachIndexed { index, item ->
            if (index > 0) PanelRowDivider()
            // getValue throws when the map has no entry for this item's id, so rowFocus must cover
            // every item in the list.
            val focus = rowFocus.getValue(item.id)
            val stopAfterRow = stopAfterRow(state, rowFocus, addTypeFocus, saveFocus, index)
            val stopBeforeRow = stopBeforeRow(rowFocus, state, index)
            EditableWasteItemRow(
                item = item,
                focus = focus,
                next = stopAfterRow,
                previous = stopBeforeRow,
                onQuantityChange = { onAction(EditAction.OnQuantityChange(item.id, it)) },
                onDelete = { onAction(EditAction.OnDeleteClick(item.id)) },
            )
        }
    }
}
