/*
 * Provides a modifier that records focus changes in remembered state and colors its border from
 * that state.
 */
package cz.jalmevel.sort_hub.ui.components

import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Visible 2dp primary-colored ring when focused, transparent border otherwise.
 */
@Composable
fun Modifier.focusRing(shape: Shape = MaterialTheme.shapes.small): Modifier {
    // Remembered per call site, so each component using the modifier keeps its own focus flag
    // across recompositions.
    var focused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused = it.isFocused }
        .border(
            width = 2.dp,
            color = if (focused) MaterialTheme.colorScheme.primary else Color.Transparent,
            shape = shape,
        )
}
