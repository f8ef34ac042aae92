package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wrapper DTO pro odpověď ze serveru.
 */
@Serializable
data class SubmissionResponseDto(
    @SerialName("waste_submission")
    val wasteSubmission: WasteSubmissionDto
)
