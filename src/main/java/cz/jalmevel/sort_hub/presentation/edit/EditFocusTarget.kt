/*
 * Names where focus should move next: a single row by its id, or the add-type control.
 */
package cz.jalmevel.sort_hub.presentation.edit

sealed interface EditFocusTarget {
    data class Row(val rowId: String) : EditFocusTarget
    data object AddType : EditFocusTarget
}
