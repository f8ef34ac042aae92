/*
 * Verification result: a payload without allowed decodes as false, and message defaults to null.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class VerificationDto(
    val allowed: Boolean = false,
    val message: String? = null
)
