/*
 * Immutable state of one editable waste row, with quantity kept as raw text alongside an error
 * flag.
 */
package cz.jalmevel.sort_hub.presentation.edit

data class EditableWasteItemUi(
    val id: String,
    val wasteTypeId: String,
    val name: String,
    val quantityInput: String,
    val unitSymbol: String,
    val hasQuantityError: Boolean,
    val isDangerous: Boolean
)
