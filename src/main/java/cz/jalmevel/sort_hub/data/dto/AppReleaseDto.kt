package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The release manifest. size may be missing (unknown length); notes default to empty.
 */
@Serializable
data class AppReleaseDto(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    @SerialName("apk_url") val apkUrl: String,
    val sha256: String,
    val size: Long? = null,
    val notes: String = ""
)
