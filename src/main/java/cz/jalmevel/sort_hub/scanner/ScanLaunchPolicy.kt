/*
 * Returns a validated deep link only while the device is unlocked, otherwise null.
 */
package cz.jalmevel.sort_hub.scanner

internal object ScanLaunchPolicy {
    fun deepLinkToLaunch(rawValue: String?, isDeviceUnlocked: Boolean): String? =
        if (isDeviceUnlocked) ScanPayloadProcessor.validDeepLink(rawValue) else null
}
