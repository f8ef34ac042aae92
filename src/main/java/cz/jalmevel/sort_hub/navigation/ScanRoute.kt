/*
 * A serializable singleton route; it has no properties, so nothing extra is encoded.
 */
package cz.jalmevel.sort_hub.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ScanRoute
