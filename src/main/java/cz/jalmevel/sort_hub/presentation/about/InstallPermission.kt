package cz.jalmevel.sort_hub.presentation.about

/**
 * Whether the app may install packages ("install unknown apps").
 */
interface InstallPermission {
    fun isGranted(): Boolean
}
