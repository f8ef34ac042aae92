/*
 * Holds the edit screen's whole state as one immutable value; by default the screen is empty, with
 * no menu, guide, dialog or pending focus, and saving disabled.
 */
package cz.jalmevel.sort_hub.presentation.edit

data class EditState(
    val items: List<EditableWasteItemUi> = emptyList(),
    val availableTypes: List<WasteTypeUi> = emptyList(),
    val isTypeMenuExpanded: Boolean = false,
    val wasteGuide: List<WasteGuideCategoryUi> = emptyList(),
    val showWasteGuide: Boolean = false,
    val focusTarget: EditFocusTarget? = null,
    val canSave: Boolean = false,
    val showReplaceVisitorDialog: Boolean = false,
)
