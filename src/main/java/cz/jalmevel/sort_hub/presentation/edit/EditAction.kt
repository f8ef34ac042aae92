/*
 * Defines the closed set of inputs the edit screen can report; because the interface is sealed, a
 * when over it can be exhaustive without an else branch.
 */
package cz.jalmevel.sort_hub.presentation.edit

sealed interface EditAction {
    /**
     * The quantity arrives as raw, unparsed text, so whatever handles it must cope with empty or
     * non-numeric input.
     */
    data class OnQuantityChange(val itemId: String, val value: String) : EditAction
    data class OnDeleteClick(val itemId: String) : EditAction
    data object OnAddTypeClick : EditAction
    data class OnTypeSelected(val typeId: String) : EditAction
    data object OnFocusApplied : EditAction
    data object OnSaveClick : EditAction
    data object OnBackClick : EditAction
    data object OnGuideClick : EditAction
    data object OnGuideDismiss : EditAction
    data object OnAddMoreClick : EditAction
    data object OnReplaceVisitorConfirm : EditAction
    data object OnReplaceVisitorDismiss : EditAction
}
