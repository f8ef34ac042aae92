/*
 * Lists the About screen's user actions as four payload-free singleton objects.
 */
package cz.jalmevel.sort_hub.presentation.about

sealed interface AboutAction {
    data object OnBackClick : AboutAction
    data object OnCheckClick : AboutAction
    data object OnDownloadClick : AboutAction
    data object OnInstallClick : AboutAction
}
