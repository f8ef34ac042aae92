package cz.jalmevel.sort_hub.presentation.about

import cz.jalmevel.sort_hub.domain.AppRelease
import cz.jalmevel.sort_hub.presentation.UiText
import java.io.File

/**
 * Where the update check stands. A null [Downloading.progress] means the size is unknown.
 */
sealed interface UpdateStatus {
    data object Checking : UpdateStatus
    data object UpToDate : UpdateStatus
    data class Available(val release: AppRelease) : UpdateStatus
    data class Downloading(val release: AppRelease, val progress: Float?) : UpdateStatus
    data class ReadyToInstall(val release: AppRelease, val apk: File) : UpdateStatus
    data class Failed(val message: UiText) : UpdateStatus
}
