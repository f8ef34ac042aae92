/*
 * Guide category whose name and description may be null, holding its guide types.
 */
package cz.jalmevel.sort_hub.presentation.edit

data class WasteGuideCategoryUi(
    val id: String,
    val name: String?,
    val description: String?,
    val isDangerous: Boolean,
    val types: List<WasteGuideTypeUi>,
)
