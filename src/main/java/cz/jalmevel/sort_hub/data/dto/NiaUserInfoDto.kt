package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.Serializable

/**
 * The short user form nested in a submission. Only id is required.
 */
@Serializable
data class NiaUserInfoDto(
    val id: String,
    val name: String? = null
)
