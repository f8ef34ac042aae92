package cz.jalmevel.sort_hub.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * The platform's default width is turned off, so [dialogInset] sets the dialogs' width.
 */
val sortHubDialogProperties = DialogProperties(usePlatformDefaultWidth = false)

/**
 * Full width less a 24dp inset on each side.
 */
fun Modifier.dialogInset(): Modifier = fillMaxWidth().padding(horizontal = 24.dp)

/**
 * Yes/no question; Back and outside taps count as dismiss.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        modifier = Modifier.dialogInset(),
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissText) } },
        title = { Text(title) },
        text = { Text(message) },
        properties = sortHubDialogProperties,
    )
}
