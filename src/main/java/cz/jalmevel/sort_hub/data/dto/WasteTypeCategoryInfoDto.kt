/*
 * Holds a waste category decoded by kotlinx.serialization; only id is required, the other fields
 * fall back to their defaults.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class WasteTypeCategoryInfoDto(
    val id: String,
    val name: String? = null,
    val description: String? = null,
    val dangerous: Boolean = false,
)
