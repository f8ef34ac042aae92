/*
 * Sealed three-way result, so an exhaustive when must handle Allowed, Blocked and Rejected.
 */
package cz.jalmevel.sort_hub.model

sealed interface QrVerification {
    data class Allowed(
        val submission: WasteSubmission,
        val user: TerminalUser,
        val card: UserCard?,
        val wasteTypes: List<WasteType>,
    ) : QrVerification

    data class Blocked(val visit: BlockedVisit) : QrVerification
    /**
     * Rejected carries only a message, with no user or submission.
     */
    data class Rejected(val message: String) : QrVerification
}
