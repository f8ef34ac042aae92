/*
 * Serializable user record with a required id; name and municipality default to null when the JSON
 * omits them.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubmittingUserDto(
    val id: String,
    val name: String? = null,
    @SerialName("waste_collection_ruian_municipality")
    val wasteCollectionMunicipality: RuianMunicipalityInfoDto? = null
)
