/*
 * Serializable card record: id is required, while name and number default to null when absent.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserCardInfoDto(
    val id: String,
    val name: String? = null,
    val number: String? = null
)
