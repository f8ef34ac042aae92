/*
 * Builds the scan screen, which waits for scanner input and shows whether the app is ready.
 * ScanRoot gets a view model and a ScannerInput from Koin, collects the view model's state, passes
 * each non-null scan on as an action, and turns one-shot events into navigation or snackbar
 * callbacks. ScanScreen only draws the state it is given: a top bar with a settings button, and a
 * centred panel. While isLoading is true, the settings button is disabled and a progress indicator
 * appears.
 */
package cz.jalmevel.sort_hub.presentation.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.presentation.ObserveAsEvents
import cz.jalmevel.sort_hub.presentation.UiText
import cz.jalmevel.sort_hub.scanner.ScannerInput
import cz.jalmevel.sort_hub.ui.components.PanelRowDivider
import cz.jalmevel.sort_hub.ui.components.focusRing
import cz.jalmevel.sort_hub.ui.theme.SortHubTheme
import cz.jalmevel.sort_hub.ui.theme.OnTealPale
import cz.jalmevel.sort_hub.ui.theme.TealPale
import cz.jalmevel.sort_hub.ui.theme.TextSecondary
import kotlinx.coroutines.flow.filterNotNull
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * Keeps the view model and scanner wiring out of ScanScreen, so the stateless screen can be
 * previewed with a plain ScanState.
 */
@Composable
fun ScanRoot(
    onNavigateToSummary: () -> Unit,
    onShowSnackbar: (UiText) -> Unit,
    onNavigateToAbout: () -> Unit,
    model: ScanViewModel = koinViewModel(),
    input: ScannerInput = koinInject()
) {
    // Collection follows the lifecycle, so state updates are not collected while the screen is
    // below the started state.
    val state by model.state.collectAsStateWithLifecycle()

    // Forward every non-null pending scan from the scanner input to the view model.
    val pendingScan = remember(input) { input.pending.filterNotNull() }
    // Because pendingScan is remembered per ScannerInput instance, the same flow object is passed
    // here on each recomposition instead of a newly filtered one.
    ObserveAsEvents(pendingScan) { rawData ->
        model.onAction(ScanAction.OnScanReceived(rawData))
    }
    
    // Each event becomes a callback supplied by the caller, so navigation and snackbar display
    // stay with whoever hosts this screen.
    ObserveAsEvents(model.events) { event ->
        when (event) {
            ScanEvent.NavigateToSummary -> onNavigateToSummary()
            is ScanEvent.ShowSnackbar -> onShowSnackbar(event.message)
        }
    }

    // Passing the view model's onAction as a method reference means the screen never holds the
    // view model itself.
    ScanScreen(
        state = state,
        onAction = model::onAction,
        onNavigateToAbout = onNavigateToAbout,
    )
}

@Composable
fun ScanScreen(
    state: ScanState,
    onAction: (ScanAction) -> Unit,
    onNavigateToAbout: () -> Unit,
) {
    // The string is resolved here in composable scope because the semantics block below is not a
    // composable lambda, so stringResource cannot be called inside it.
    val loadingDescription = stringResource(R.string.scan_loading)

    // The Scaffold sizes innerPadding to the top bar, and the content applies it so the panel is
    // not drawn under the bar.
    Scaffold(
        topBar = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TopAppBar(
                    title = {
                        Text(
                            text = stringResource(R.string.scan_top_bar_title),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                    },
                    actions = {
                        IconButton(
                            onClick = onNavigateToAbout,
                            modifier = Modifier.focusRing(shape = CircleShape),
                            enabled = !state.isLoading,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Settings,
                                contentDescription = stringResource(R.string.about_open_description),
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        actionIconContentColor = MaterialTheme.colorScheme.primary,
                    )
                )

                // Draws a separator under the app bar, inside the same top-bar column.
                PanelRowDivider()
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        ScanReadinessContent(
            values = innerPadding,
            isLoading = state.isLoading,
            loadingDescription = loadingDescription
        )
    }
}

/**
 * Centres the readiness panel in the space the Scaffold leaves. It needs only the loading flag and
 * its label, not the whole ScanState.
 */
@Composable
private fun ScanReadinessContent(
    values: PaddingValues,
    isLoading: Boolean,
    loadingDescription: String,
) {
    // The Scaffold padding is applied first and the 24 dp horizontal padding sits inside it, so
    // the text keeps its side margin even when the inner padding is zero.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(values)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // An 88 dp icon centred in a 184 dp circle leaves (184 - 88) / 2 = 48 dp of pale ring on
        // each side.
        Box(
            modifier = Modifier
                .size(184.dp)
                .clip(CircleShape)
                .background(TealPale),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Outlined.QrCodeScanner,
                contentDescription = stringResource(R.string.scan_qr_icon_description),
                modifier = Modifier.size(88.dp),
                tint = OnTealPale
            )
        }

        Text(
            text = stringResource(R.string.scan_title),
            modifier = Modifier.padding(top = 32.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )

        Text(
            text = stringResource(R.string.scan_instruction),
            modifier = Modifier.padding(top = 12.dp),
            color = TextSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )

        // The spinner has no visible text, so the semantics description gives accessibility
        // services the loading label. It is left out of the tree entirely when not loading.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 32.dp)
                    .semantics {
                        contentDescription = loadingDescription
                    }
            )
        }
    }
}

/**
 * Renders the ready state in light and dark themes using ScanState's default values. The callbacks
 * do nothing.
 */
@PreviewLightDark
@Composable
private fun ScanScreenReadyPreview() {
    SortHubTheme {
        ScanScreen(
            state = ScanState(),
            onAction = {},
            onNavigateToAbout = {}
        )
    }
}

/**
 * Same as the ready preview, but with isLoading forced to true, so the spinner shows and the
 * settings button is disabled.
 */
@PreviewLightDark
@Composable
private fun ScanScreenLoadingPreview() {
    SortHubTheme {
        ScanScreen(
            state = ScanState(isLoading = true),
            onAction = {},
            onNavigateToAbout = {}
        )
    }
}
