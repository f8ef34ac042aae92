/*
 * Defines colour constants as 32-bit ARGB literals, where the leading FF byte makes each one fully
 * opaque; Theme.kt maps several of them onto Material colour-scheme roles.
 */
package cz.jalmevel.sort_hub.ui.theme

import androidx.compose.ui.graphics.Color

val Teal = Color(0xFF00A4B0)
val OnTeal = Color(0xFFFFFFFF)
val TealPale = Color(0xFFD8F1EE)
val OnTealPale = Color(0xFF005F5B)

val SurfaceWhite = Color(0xFFFFFFFF)
val OutlineGrey = Color(0xFFE3E6E8)
val TextPrimary = Color(0xFF1A1C1E)
val TextSecondary = Color(0xFF5F6368)

val AlertRed = Color(0xFFB3261E)
val AlertPale = Color(0xFFFCEEEC)
val DisabledFill = Color(0xFF9E9E9E)
val OnDisabledFill = Color(0xFFFFFFFF)
