/*
 * Like the other routes, it carries no arguments and needs only the generated serializer.
 */
package cz.jalmevel.sort_hub.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SummaryRoute
