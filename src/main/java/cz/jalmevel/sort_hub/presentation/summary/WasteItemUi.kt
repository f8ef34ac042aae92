package cz.jalmevel.sort_hub.presentation.summary

/**
 * UI model for a single waste item in the summary list.
 */
data class WasteItemUi(
    val id: String,
    val name: String,
    val formattedQuantity: String,
    val unitSymbol: String,
    val isDangerous: Boolean
)
