/*
 * Serializable item payload that names a waste type by a required id, with an optional Float
 * value.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WasteSubmissionItemPayloadDto(
    @SerialName("waste_type_id") val wasteTypeId: String,
    val value: Float? = null,
)
