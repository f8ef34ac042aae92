/*
 * Guide entry for one waste type; only its description is nullable.
 */
package cz.jalmevel.sort_hub.presentation.edit

data class WasteGuideTypeUi(
    val id: String,
    val name: String,
    val description: String?,
    val isDangerous: Boolean,
)
