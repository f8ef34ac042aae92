package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The full user form of a verification reply. Only id is required; the name parts may be missing.
 */
@Serializable
data class NiaUserDto(
    val id: String,
    val name: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null
)
