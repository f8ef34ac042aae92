/*
 * One draft line: a waste type referenced by id, with an optional value.
 */
package cz.jalmevel.sort_hub.model

data class WasteSubmissionDraftItem(
    val wasteTypeId: String,
    val value: Double?
)
