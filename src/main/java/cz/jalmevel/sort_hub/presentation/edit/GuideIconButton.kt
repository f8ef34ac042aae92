/*
 * Shows a help icon button inside a row that sends EditAction.OnGuideClick to the supplied handler
 * when pressed.
 */
package cz.jalmevel.sort_hub.presentation.edit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cz.jalmevel.sort_hub.R

@Composable
private fun RowScope.GuideIconButton(onAction: (EditAction) -> Unit) {
    IconButton(onClick = { onAction(EditAction.OnGuideClick) }) {
        // The content description gives screen readers a spoken label, because the icon has no
        // visible text.
        Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = stringResource(R.string.edit_guide_icon_content_description))
    }
}
