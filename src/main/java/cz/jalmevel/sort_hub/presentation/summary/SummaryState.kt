package cz.jalmevel.sort_hub.presentation.summary

/**
 * UI state for the delivery summary screen.
 */
data class SummaryState(
    val visitorName: String = "",
    val isLegalEntity: Boolean = false,
    val legalEntityMunicipality: String = "",
    val municipality: String = "",
    val collectionYard: String = "",
    val licensePlate: String = "",
    val items: List<WasteItemUi> = emptyList(),
    val blockedReason: String? = null,
    val canCreate: Boolean = false,
    val canEdit: Boolean = false,
    val canComplete: Boolean = false,
    val isCompleting: Boolean = false,
    val showSuccessDialog: Boolean = false,
    val isEditingLicensePlate: Boolean = false,
    val licensePlateInput: String = "",
    val showReplaceVisitorDialog: Boolean = false,
    val showDiscardSessionDialog: Boolean = false,
)
