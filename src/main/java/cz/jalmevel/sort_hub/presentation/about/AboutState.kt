/*
 * Holds the About screen's displayed values; update defaults to Checking when no status is given.
 */
package cz.jalmevel.sort_hub.presentation.about

import cz.jalmevel.sort_hub.presentation.UiText

data class AboutState(
    val appName: UiText,
    val versionName: String,
    val versionCode: Int,
    val yard: String,
    val serverHost: String,
    val update: UpdateStatus = UpdateStatus.Checking,
)
