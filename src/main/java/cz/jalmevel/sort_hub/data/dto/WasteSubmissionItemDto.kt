/*
 * Serializable waste submission item whose fields all default to null, so JSON lacking any of its
 * keys still decodes.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WasteSubmissionItemDto(
    val id: String? = null,
    @SerialName("waste_type") val wasteType: WasteTypeInfoDto? = null,
    val value: Double? = null,
)
