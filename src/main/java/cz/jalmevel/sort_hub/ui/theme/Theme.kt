/*
 * Builds a light Material 3 colour scheme and a shape set from the palette constants, and
 * SortHubTheme applies them with the Typography value to its content through MaterialTheme. Any
 * role not set in lightColorScheme keeps the library's light default.
 */
package cz.jalmevel.sort_hub.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * secondary reuses Teal and surfaceVariant reuses SurfaceWhite, so those roles render the same as
 * primary and surface.
 */
private val SortHubColorScheme = lightColorScheme(
    primary = Teal,
    onPrimary = OnTeal,
    primaryContainer = TealPale,
    onPrimaryContainer = OnTealPale,
    secondary = Teal,
    onSecondary = OnTeal,
    background = SurfaceWhite,
    onBackground = TextPrimary,
    surface = SurfaceWhite,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceWhite,
    onSurfaceVariant = TextSecondary,
    outline = OutlineGrey,
    outlineVariant = OutlineGrey,
)

// Corner radii; extraLarge keeps the Material default
private val SortHubShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(12.dp),
)

@Composable
fun SortHubTheme(content: @Composable () -> Unit) {
    // Composables inside content read these values through MaterialTheme.colorScheme, shapes and
    // typography; code outside content does not see them.
    MaterialTheme(
        colorScheme = SortHubColorScheme,
        shapes = SortHubShapes,
        typography = Typography,
        content = content,
    )
}
