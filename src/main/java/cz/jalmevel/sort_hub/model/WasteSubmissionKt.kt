@file:JvmName("WasteSubmissionKt")

package cz.jalmevel.sort_hub.model

import java.time.Instant

/**
 * Only items, times and licensePlate can be overridden. id, state, totalWeight, legalEntity,
 * collectionYard and municipality are not carried into the draft.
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
