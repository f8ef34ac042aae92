package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.Serializable

/**
 * Only id is required; name and the unit symbol decode as null when missing.
 */
@Serializable
data class WasteTypeUnitInfoDto(
    val id: String,
    val name: String? = null,
    val unit: String? = null
)
