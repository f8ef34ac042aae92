/*
 * Scan input as a sealed action; its one case carries the raw scanned URI string.
 */
package cz.jalmevel.sort_hub.presentation.scan

sealed interface ScanAction {
    data class OnScanReceived(
        val rawUri: String,
    ) : ScanAction
}
