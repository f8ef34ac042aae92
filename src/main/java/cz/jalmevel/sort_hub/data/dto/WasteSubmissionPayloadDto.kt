/*
 * Defines the JSON shape of a waste submission as a kotlinx-serializable class, mapping snake_case
 * keys to nullable properties plus an item list.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any key is absent: strings become null
 * and items become empty.
 */
@Serializable
data class WasteSubmissionPayloadDto(
    @SerialName("nia_user_id") val niaUserId: String? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("associated_license_plate") val associatedLicensePlate: String? = null,
    @SerialName("license_plate") val licensePlate: String? = null,
    @SerialName("arrived_at") val arrivedAt: String? = null,
    @SerialName("applied_at") val appliedAt: String? = null,
    val items: List<WasteSubmissionItemPayloadDto> = emptyList()
)
