/*
 * Lists the states a waste submission can report; UNKNOWN is one of the four values.
 */
package cz.jalmevel.sort_hub.model

enum class WasteSubmissionState {
    PREPARED,
    ON_COLLECTION_YARD,
    CLOSED,
    UNKNOWN
}
