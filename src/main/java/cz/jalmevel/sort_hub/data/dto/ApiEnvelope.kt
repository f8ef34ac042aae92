package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.Serializable

/**
 * Wraps a payload in a single-field `body` object.
 */
@Serializable
data class ApiEnvelope<T>(val body: T)
