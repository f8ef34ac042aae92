/*
 * One recorded submission line that carries its full waste type; the id may be null.
 */
package cz.jalmevel.sort_hub.model

data class WasteSubmissionItem(
    val id: String?,
    val wasteType: WasteType,
    val value: Double?
)
