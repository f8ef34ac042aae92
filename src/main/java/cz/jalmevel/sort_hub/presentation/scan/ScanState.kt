/*
 * Scan state holds one loading flag, which defaults to false.
 */
package cz.jalmevel.sort_hub.presentation.scan

data class ScanState(
    val isLoading: Boolean = false,
)
