/*
 * Download outputs: a progress value, which may be null, or the finished APK file.
 */
package cz.jalmevel.sort_hub.domain

import java.io.File

/** Outputs of [AppUpdateDataSource.download]. */
sealed interface DownloadStep {
    data class Progress(val fraction: Float?) : DownloadStep

    data class Done(val apk: File) : DownloadStep
}
