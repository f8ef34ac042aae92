/*
 * Draws a 16dp warning icon tinted red with 6dp end padding; all of its styling is fixed inside,
 * so callers can change neither its size nor its spacing.
 */
package cz.jalmevel.sort_hub.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.ui.theme.AlertRed

/**
 * Small red warning mark put before the name of a dangerous waste type.
 */
@Composable
fun HazardMark() {
    // The content description comes from a string resource, so accessibility services announce the
    // mark instead of skipping it.
    Icon(
        imageVector = Icons.Filled.Warning,
        contentDescription = stringResource(R.string.hazard_mark_description),
        modifier = Modifier.padding(end = 6.dp).size(16.dp),
        tint = AlertRed,
    )
}
