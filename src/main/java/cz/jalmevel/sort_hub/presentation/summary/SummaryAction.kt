/*
 * Lists every interaction the summary screen reports, including back, editing, licence plate entry
 * with confirm or dismiss, creating and completing, closing the success dialog, and confirming or
 * dismissing session discard and visitor replacement.
 */
package cz.jalmevel.sort_hub.presentation.summary

sealed interface SummaryAction {
    data object OnBackClick : SummaryAction
    data object OnEditClick : SummaryAction
    data object OnEditLicensePlateClick : SummaryAction
    data class OnLicensePlateChange(val value: String) : SummaryAction
    data object OnLicensePlateConfirm : SummaryAction
    data object OnLicensePlateDismiss : SummaryAction
    data object OnCreateClick : SummaryAction
    data object OnCompleteClick : SummaryAction
    data object OnSuccessDismiss : SummaryAction
    data object OnDiscardSessionConfirm : SummaryAction
    data object OnDiscardSessionDismiss : SummaryAction
    data object OnReplaceVisitorConfirm : SummaryAction
    data object OnReplaceVisitorDismiss : SummaryAction
}
