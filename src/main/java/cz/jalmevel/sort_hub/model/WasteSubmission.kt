/*
 * Models a recorded waste submission with its resolved user, entities and items, and turns it into
 * a flat draft that keeps only identifiers and editable values.
 */
package cz.jalmevel.sort_hub.model

import java.time.Instant

data class WasteSubmission(
    val id: String,
    val user: TerminalUser,
    val userId: String?,
    val legalEntity: LegalEntity?,
    val collectionYard: CollectionYard?,
    val municipality: String?,
    val licensePlate: String?,
    val associatedLicensePlate: String?,
    val totalWeight: Double?,
    val state: WasteSubmissionState,
    val arrivedAt: Instant?,
    val appliedAt: Instant?,
    val items: List<WasteSubmissionItem>
)

/**
 * Each parameter defaults to the submission's own value, so callers pass only what changes. Items
 * shrink to waste type id and value, and the user's id becomes niaUserId.
 */
fun WasteSubmission.toDraft(
    items: List<WasteSubmissionDraftItem> = this.items.map { WasteSubmissionDraftItem(it.wasteType.id, it.value) },
    arrivedAt: Instant? = this.arrivedAt,
    appliedAt: Instant? = this.appliedAt,
    licensePlate: String? = this.licensePlate
) = WasteSubmissionDraft(
    niaUserId = this.user.id,
    userId = this.userId,
    licensePlate = licensePlate,
    associatedLicensePlate = this.associatedLicensePlate,
    arrivedAt = arrivedAt,
    appliedAt = appliedAt,
    items = items
)
