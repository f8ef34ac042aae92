package cz.jalmevel.sort_hub.presentation.scan

import androidx.compose.runtime.Composable

/**
 * Renders ScanScreen with a default ScanState; actions and the About navigation are discarded.
 */
val scanScreenContent: @Composable () -> Unit = {
    ScanScreen(
        state = ScanState(),
        onAction = {},
        onNavigateToAbout = {}
    )
}
