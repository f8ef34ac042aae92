/*
 * A release counts as newer only if its version code is strictly greater: 42 over 41, but not 42
 * over 42.
 */
package cz.jalmevel.sort_hub.domain

object UpdatePolicy {
    fun isNewer(release: AppRelease, installedVersionCode: Int): Boolean {
        return release.versionCode > installedVersionCode
    }
}
