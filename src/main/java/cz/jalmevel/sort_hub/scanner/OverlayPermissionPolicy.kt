/*
 * Setup is shown exactly when the overlay-drawing permission is missing.
 */
package cz.jalmevel.sort_hub.scanner

internal object OverlayPermissionPolicy {
    fun shouldShowSetup(canDrawOverlays: Boolean): Boolean = !canDrawOverlays
}
