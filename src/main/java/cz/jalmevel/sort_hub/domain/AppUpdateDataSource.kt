/*
 * Contract for finding the latest release, streaming its APK download as progress then completion,
 * and handling a cached APK.
 */
package cz.jalmevel.sort_hub.domain

import java.io.File
import kotlinx.coroutines.flow.Flow

interface AppUpdateDataSource {
    suspend fun fetchLatest(): Result<AppRelease, DataError.Network>

    /** Stream the APK of [release], reporting progress. */
    fun download(release: AppRelease): Flow<Result<DownloadStep, DataError>>

    suspend fun cachedApk(release: AppRelease): File?

    suspend fun discardCached()
}
