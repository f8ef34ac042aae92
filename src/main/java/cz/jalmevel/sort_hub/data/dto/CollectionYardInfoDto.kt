package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.Serializable

/**
 * Only id is required; a missing name decodes as null.
 */
@Serializable
data class CollectionYardInfoDto(
    val id: String,
    val name: String? = null
)
