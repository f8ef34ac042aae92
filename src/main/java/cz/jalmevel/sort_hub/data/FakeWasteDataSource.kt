/*
 * Keeps one waste submission in memory, stored in a mutable map under SUBMISSION_ID, and a fixed
 * three-entry catalogue in the companion object. getSubmission reads that map, updateSubmission
 * replaces the entry, and verifyQrCode returns the current entry, so an edit shows up in later
 * reads and in the next Allowed or Blocked result. The public flags shape every call, and no
 * method clears them, so a flag keeps applying until the caller resets it.
 */
package cz.jalmevel.sort_hub.data

import cz.jalmevel.sort_hub.domain.DataError
import cz.jalmevel.sort_hub.domain.Result
import cz.jalmevel.sort_hub.domain.WasteRemoteDataSource
import cz.jalmevel.sort_hub.model.BlockedVisit
import cz.jalmevel.sort_hub.model.CollectionYard
import cz.jalmevel.sort_hub.model.QrVerification
import cz.jalmevel.sort_hub.model.TerminalUser
import cz.jalmevel.sort_hub.model.WasteSubmission
import cz.jalmevel.sort_hub.model.WasteSubmissionDraft
import cz.jalmevel.sort_hub.model.WasteSubmissionItem
import cz.jalmevel.sort_hub.model.WasteSubmissionState
import cz.jalmevel.sort_hub.model.WasteType
import cz.jalmevel.sort_hub.model.WasteTypeCategory
import cz.jalmevel.sort_hub.model.WasteUnit

/**
 * In-memory fake of the backend. It seeds one
 * [WasteSubmissionState.PREPARED] submission and lets callers force a rejected
 * or blocked QR result, or a network error.
 */
class FakeWasteDataSource : WasteRemoteDataSource {

    /**
     * The map is built when the instance is created and holds only the seeded id. updateSubmission
     * only reassigns existing keys, so any other id gets NOT_FOUND from getSubmission and
     * updateSubmission.
     */
    private val submissions = mutableMapOf(
        SUBMISSION_ID to preparedSubmission(),
    )

    /** When set, [verifyQrCode] returns a blocked result instead of allowed. */
    var blockNext: Boolean = false

    /** When set, [verifyQrCode] returns a rejected result instead of allowed. */
    var rejectNext: Boolean = false

    /** When set, every call fails with this [DataError.Network] instead of succeeding. */
    var nextError: DataError.Network? = null

    /**
     * The checks run in a fixed order: nextError, then reject or blank code, then blockNext, then
     * Allowed. For example, if rejectNext and blockNext are both true, the result is Rejected.
     */
    override suspend fun verifyQrCode(
        qrCode: String,
        licensePlate: String?,
    ): Result<QrVerification, DataError.Network> {
        // This check comes first, so a set error beats both QR flags and is returned as
        // Result.Error rather than a Success.
        nextError?.let { return Result.Error(it) }

        // A blank code such as "   " is rejected even when no flag is set.
        if (rejectNext || qrCode.isBlank()) {
            return Result.Success(
                QrVerification.Rejected(REJECTION)
            )
        }

        if (blockNext) {
            // getValue cannot miss here, because the seeded key is never removed from the map.
            val submission = submissions.getValue(SUBMISSION_ID)
            return Result.Success(
                QrVerification.Blocked(
                    BlockedVisit(
                        submission.user,
                        card = null,
                        submission = submission,
                        reason = BLOCK_REASON,
                    )
                )
            )
        }

        // This reads the stored entry, not the seed, so items changed through updateSubmission
        // appear in the Allowed result. The result also carries the whole catalogue as wasteTypes.
        val submission = submissions.getValue(SUBMISSION_ID)
        return Result.Success(
            QrVerification.Allowed(
                submission = submission,
                user = submission.user,
                card = null,
                wasteTypes = catalogue,
            )
        )
    }

    override suspend fun getSubmission(
        id: String,
        knownUser: TerminalUser?,
    ): Result<WasteSubmission, DataError.Network> {
        nextError?.let { return Result.Error(it) }

        // A lookup with no match becomes NOT_FOUND instead of an exception.
        val submission = submissions[id]
            ?: return Result.Error(DataError.Network.NOT_FOUND)
        return Result.Success(submission)
    }

    override suspend fun updateSubmission(
        id: String,
        draft: WasteSubmissionDraft,
        knownUser: TerminalUser?,
    ): Result<WasteSubmission, DataError.Network> {
        nextError?.let { return Result.Error(it) }

        val current = submissions[id]
            ?: return Result.Error(DataError.Network.NOT_FOUND)

        // copy keeps id, user, collectionYard, state and totalWeight. The total is not recomputed
        // from the new items.
        val updated = current.copy(
            licensePlate = draft.licensePlate,
            associatedLicensePlate = draft.associatedLicensePlate,
            arrivedAt = draft.arrivedAt,
            appliedAt = draft.appliedAt,
            items = draft.items.map { d ->
                WasteSubmissionItem(
                    id = null,
                    wasteType = catalogue.first { it.id == d.wasteTypeId },
                    value = d.value,
                )
            },
        )
        // The item mapping above runs before this store. It uses first, which throws
        // NoSuchElementException for a wasteTypeId outside the catalogue ids (rubble, electronics,
        // insulation), and in that case nothing is saved. Mapped items get a null id.
        submissions[id] = updated
        return Result.Success(updated)
    }

    /**
     * The seed items point to catalogue[0] and catalogue[1], so reordering the catalogue changes
     * the seeded types. totalWeight is a literal 256.0 and is not computed from the item values.
     */
    private fun preparedSubmission(): WasteSubmission =
        WasteSubmission(
            id = SUBMISSION_ID,
            user = TerminalUser(id = "user-1", name = "Jan Novák", firstName = "Jan", lastName = "Novák"),
            userId = null,
            legalEntity = null,
            collectionYard = CollectionYard(id = "yard-1", name = "Sběrný dvůr Planá"),
            municipality = "Planá",
            licensePlate = "1AB 1234",
            associatedLicensePlate = null,
            totalWeight = 256.0,
            state = WasteSubmissionState.PREPARED,
            arrivedAt = null,
            appliedAt = null,
            items = listOf(
                WasteSubmissionItem(
                    id = "item-1",
                    wasteType = catalogue[0],
                    value = 250.0,
                ),
                WasteSubmissionItem(
                    id = "item-2",
                    wasteType = catalogue[1],
                    value = 1.0,
                ),
            ),
        )

    /**
     * The shared fixtures live here, so every instance and the seed builder use the same WasteType
     * objects.
     */
    companion object {
        private val kilogram = WasteUnit(id = "u-kg", name = "Kilogram", symbol = "kg")
        private val piece = WasteUnit(id = "u-pc", name = "Kus", symbol = "ks")

        private val building = WasteTypeCategory(id = "c-1", name = "Stavební", isDangerous = false)
        private val electro = WasteTypeCategory(id = "c-2", name = "Elektro", isDangerous = true)

        // Entry ids must stay unique, because updateSubmission resolves draft items by the first
        // matching id. The electronics entry is marked dangerous on both its category and the type
        // itself.
        val catalogue = listOf(
            WasteType(
                id = "rubble",
                name = "Stavební suť",
                code = "17 01 07",
                iconUrl = null,
                category = building,
                unit = kilogram,
                isEnabled = true,
                description = "Suť - čistá (cihly, beton, tašky), max. frakce 20x20 cm.",
            ),
            WasteType(
                id = "electronics",
                name = "Elektrozařízení",
                code = "20 01 36",
                iconUrl = null,
                category = electro,
                unit = piece,
                isEnabled = true,
                description = "Kompletní spotřebiče, nerozebrané.",
                isDangerous = true,
            ),
            WasteType(
                id = "insulation",
                name = "Izolace",
                code = "17 06 04",
                iconUrl = null,
                category = building,
                unit = piece,
                isEnabled = true,
                description = "Minerální vata a polystyren bez azbestu.",
            ),
        )

        // verifyQrCode and the seed both refer to this key, so changing it keeps them in step.
        const val SUBMISSION_ID = "submission-1"
        const val REJECTION = "Neplatný QR kód."
        const val BLOCK_REASON = "Roční limit pro tuto domácnost je vyčerpán."
    }
}
