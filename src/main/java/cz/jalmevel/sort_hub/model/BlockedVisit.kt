/*
 * Groups a refused visit's user, optional card and submission, and a text reason.
 */
package cz.jalmevel.sort_hub.model

data class BlockedVisit(
    val user: TerminalUser,
    val card: UserCard?,
    val submission: WasteSubmission?,
    val reason: String,
)
