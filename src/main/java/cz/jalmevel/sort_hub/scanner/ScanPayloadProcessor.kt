/*
 * Takes the scan text from a scanner result broadcast and keeps it, trimmed, only if
 * DeepLinkParser accepts it.
 */
package cz.jalmevel.sort_hub.scanner

internal object ScanPayloadProcessor {
    fun rawValue(action: String?, getStringExtra: (String) -> String?): String? = when (action) {
        ScannerContract.INFO_WEDGE_RESULT_ACTION -> getStringExtra(ScannerContract.INFO_WEDGE_DATA_EXTRA)
        else -> null
    }

    fun validDeepLink(rawValue: String?): String? = rawValue
        ?.trim()
        ?.takeIf { DeepLinkParser.parseQrPayload(it) != null }
}
