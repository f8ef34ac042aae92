/*
 * A data object with no fields, so every encoded instance is identical.
 */
package cz.jalmevel.sort_hub.navigation

import kotlinx.serialization.Serializable

@Serializable
data object EditRoute
