package cz.jalmevel.sort_hub.model

import java.time.Instant

/**
 * The user is always present, while userId, yard, weights and timestamps may be absent.
 */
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
