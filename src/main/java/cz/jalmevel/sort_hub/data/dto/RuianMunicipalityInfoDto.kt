/*
 * Carries an optional municipality id and name for kotlinx serialization.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.Serializable

/**
 * Null defaults let either key be absent when decoding.
 */
@Serializable
data class RuianMunicipalityInfoDto(
    val id: Int? = null,
    val name: String? = null
)
