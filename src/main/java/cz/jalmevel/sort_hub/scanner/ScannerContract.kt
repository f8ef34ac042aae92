/*
 * Broadcast action and extra key under which the scanner delivers scanned text.
 */
package cz.jalmevel.sort_hub.scanner

internal object ScannerContract {
    const val INFO_WEDGE_RESULT_ACTION = "com.rscja.android.DATA_RESULT"
    const val INFO_WEDGE_DATA_EXTRA = "data"
}
