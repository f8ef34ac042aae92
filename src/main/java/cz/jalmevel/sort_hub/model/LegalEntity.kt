/*
 * Value type for an entity: id, name and an optional municipality.
 */
package cz.jalmevel.sort_hub.model

data class LegalEntity(
    val id: String,
    val name: String,
    val municipality: String?,
)
