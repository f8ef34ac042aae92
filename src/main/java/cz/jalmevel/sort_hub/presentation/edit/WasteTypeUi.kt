package cz.jalmevel.sort_hub.presentation.edit

/** A waste type paired with the user-facing measurement unit symbol it is measured in. */
data class WasteTypeUi(
    val id: String,
    val name: String,
    val unitSymbol: String,
    val isDangerous: Boolean,
)
