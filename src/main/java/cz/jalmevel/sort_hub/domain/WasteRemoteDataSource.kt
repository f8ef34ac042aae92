/*
 * Remote operations on waste submissions: fetch one by id, update one from a draft, and verify a
 * scanned QR code, optionally with a licence plate. Each returns its data or a network error.
 */
package cz.jalmevel.sort_hub.domain

import cz.jalmevel.sort_hub.model.QrVerification
import cz.jalmevel.sort_hub.model.TerminalUser
import cz.jalmevel.sort_hub.model.WasteSubmission
import cz.jalmevel.sort_hub.model.WasteSubmissionDraft

interface WasteRemoteDataSource {
    suspend fun getSubmission(
        id: String,
        knownUser: TerminalUser? = null,
    ): Result<WasteSubmission, DataError.Network>

    suspend fun updateSubmission(
        id: String,
        draft: WasteSubmissionDraft,
        knownUser: TerminalUser? = null,
    ): Result<WasteSubmission, DataError.Network>

    suspend fun verifyQrCode(
        qrCode: String,
        licensePlate: String? = null,
    ): Result<QrVerification, DataError.Network>
}
