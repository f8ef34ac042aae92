/*
 * Describes a unit by id, name and symbol, all required non-null strings.
 */
package cz.jalmevel.sort_hub.model

data class WasteUnit(
    val id: String,
    val name: String,
    val symbol: String
)
