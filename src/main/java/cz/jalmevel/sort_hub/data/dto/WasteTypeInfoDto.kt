/*
 * Holds one waste type decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * properties, with nested category and unit objects.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; absent keys decode to null, dangerous to false and enabled to true.
 */
@Serializable
data class WasteTypeInfoDto(
    val id: String,
    val name: String? = null,
    val description: String? = null,
    val code: String? = null,
    @SerialName("icon_url")
    val iconUrl: String? = null,
    @SerialName("waste_type_category")
    val category: WasteTypeCategoryInfoDto? = null,
    @SerialName("waste_type_unit")
    val unit: WasteTypeUnitInfoDto? = null,
    val dangerous: Boolean = false,
    val enabled: Boolean = true
)
