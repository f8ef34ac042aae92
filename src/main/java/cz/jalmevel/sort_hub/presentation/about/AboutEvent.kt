/*
 * Lists one-off About screen events; only InstallApk carries data, the APK file to install.
 */
package cz.jalmevel.sort_hub.presentation.about

import java.io.File

sealed interface AboutEvent {
    data object NavigateBack : AboutEvent

    data object RequestInstallPermission : AboutEvent

    data class InstallApk(val apk: File) : AboutEvent
}
