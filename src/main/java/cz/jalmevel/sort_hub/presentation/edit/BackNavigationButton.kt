/*
 * Renders a text button labelled with the shared back string that sends EditAction.OnBackClick to
 * the caller's handler when tapped.
 */
package cz.jalmevel.sort_hub.presentation.edit

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cz.jalmevel.sort_hub.R

@Composable
private fun BackNavigationButton(onAction: (EditAction) -> Unit) {
    TextButton(onClick = { onAction(EditAction.OnBackClick) }) { Text(stringResource(R.string.common_back)) }
}
