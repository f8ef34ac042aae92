/*
 * Passes the raw value through unless the activity was recreated, then null.
 */
package cz.jalmevel.sort_hub.scanner

internal object ScanIntentDeliveryPolicy {
    fun initialValue(rawValue: String?, isActivityRecreated: Boolean): String? =
        rawValue.takeUnless { isActivityRecreated }
}
