package cz.jalmevel.sort_hub.presentation.edit

/**
 * Getter reference that returns a category's id.
 */
internal val wasteGuideCategoryIdRef = WasteGuideCategoryUi::id
