/*
 * One published build: version, APK location, expected SHA-256 value, optional size, notes.
 */
package cz.jalmevel.sort_hub.domain

data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val size: Long?,
    val notes: String,
)
