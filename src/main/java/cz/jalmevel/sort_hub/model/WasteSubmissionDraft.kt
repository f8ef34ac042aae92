/*
 * Holds editable submission data as plain ids and values, as built by WasteSubmission.toDraft.
 */
package cz.jalmevel.sort_hub.model

import java.time.Instant

data class WasteSubmissionDraft(
    val niaUserId: String?,
    val userId: String?,
    val licensePlate: String?,
    val associatedLicensePlate: String?,
    val arrivedAt: Instant?,
    val appliedAt: Instant?,
    val items: List<WasteSubmissionDraftItem>
)
