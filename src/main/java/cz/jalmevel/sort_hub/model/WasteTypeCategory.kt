/*
 * Groups waste types, with a required dangerous flag and an optional description.
 */
package cz.jalmevel.sort_hub.model

data class WasteTypeCategory(
    val id: String,
    val name: String,
    val isDangerous: Boolean,
    val description: String? = null
)
