package cz.jalmevel.sort_hub.ui.components

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import cz.jalmevel.sort_hub.ui.theme.DisabledFill
import cz.jalmevel.sort_hub.ui.theme.OnDisabledFill

/**
 * Filled teal button for the main action; grey when disabled, with the focus ring for DPAD use.
 */
@Composable
fun PrimaryActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.focusRing(),
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.buttonColors(
            disabledContainerColor = DisabledFill,
            disabledContentColor = OnDisabledFill,
        ),
    ) {
        Text(text = text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Outlined button for the other actions, with the focus ring for DPAD use.
 */
@Composable
fun SecondaryActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.focusRing(),
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
    ) {
        Text(text = text, fontWeight = FontWeight.SemiBold)
    }
}
