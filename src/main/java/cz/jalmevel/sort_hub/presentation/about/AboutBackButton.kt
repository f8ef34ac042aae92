/*
 * Draws a text button labelled from the about_back string resource.
 */
package cz.jalmevel.sort_hub.presentation.about

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import cz.jalmevel.sort_hub.R

@Composable
fun AboutBackButton(
    onAction: (AboutAction) -> Unit,
) {
    // Only reports OnBackClick; the caller's onAction decides what going back does.
    TextButton(
        onClick = { onAction(AboutAction.OnBackClick) },
        content = { Text(stringResource(R.string.about_back)) }
    )
}
