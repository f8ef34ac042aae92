/*
 * An argument-free singleton, marked serializable so kotlinx.serialization can encode it as a
 * route.
 */
package cz.jalmevel.sort_hub.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AboutRoute
