package cz.jalmevel.sort_hub.presentation.scan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import cz.jalmevel.sort_hub.R

/**
 * Composable lambdas of the scan screen that capture nothing and are shared as singletons.
 */
object ComposableSingletonsScanScreenKt {
    // Top bar title
    internal val `lambda-1`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.scan_top_bar_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }

    // Settings action icon
    internal val `lambda-2`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = stringResource(R.string.about_open_description),
        )
    }

    /**
     * Loading indicator content. It captures no state, so this one shared instance can serve every
     * place that uses it.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    // Preview of the screen in its loading state
    internal val `lambda-4`: @Composable () -> Unit = {
        ScanScreen(
            ScanState(isLoading = true),
            {},
            {},
        )
    }
}
