/*
 * Holds one waste submission as read from or written to JSON through kotlinx.serialization, with
 * snake_case keys mapped to Kotlin properties. Only id is required. Every other field defaults to
 * null or an empty item list, so missing keys decode without error.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Timestamps and state stay raw strings. The plate, user, yard and municipality come in as
 * separate nullable values.
 */
@Serializable
data class WasteSubmissionDto(
    val id: String,
    @SerialName("associated_license_plate") val associatedLicensePlate: String? = null,
    @SerialName("license_plate") val licensePlate: String? = null,
    @SerialName("nia_user") val niaUser: NiaUserInfoDto? = null,
    val user: SubmittingUserDto? = null,
    @SerialName("collection_yard") val collectionYard: CollectionYardInfoDto? = null,
    @SerialName("ruian_municipality") val ruianMunicipality: RuianMunicipalityInfoDto? = null,
    @SerialName("total_weight") val totalWeight: Float? = null,
    val state: String? = null,
    @SerialName("arrived_at") val arrivedAt: String? = null,
    @SerialName("applied_at") val appliedAt: String? = null,
    val items: List<WasteSubmissionItemDto> = emptyList(),
    val created: String? = null,
    @SerialName("last_modified") val lastModified: String? = null
)
