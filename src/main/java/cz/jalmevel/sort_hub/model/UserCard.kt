/*
 * Value type for a card whose name and number may both be null.
 */
package cz.jalmevel.sort_hub.model

data class UserCard(
    val id: String,
    val name: String?,
    val number: String?,
)
