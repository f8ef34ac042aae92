/*
 * Value type for a user with a required name; first and last names may be null.
 */
package cz.jalmevel.sort_hub.model

data class TerminalUser(
    val id: String,
    val name: String,
    val firstName: String?,
    val lastName: String?,
)
