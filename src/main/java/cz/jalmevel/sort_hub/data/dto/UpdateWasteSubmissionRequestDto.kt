/*
 * Request body that nests one submission payload under a single "waste_submission" JSON key.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateWasteSubmissionRequestDto(
    @SerialName("waste_submission")
    val wasteSubmission: WasteSubmissionPayloadDto
)
