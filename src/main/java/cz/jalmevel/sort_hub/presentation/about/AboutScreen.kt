/*
 * Renders the About screen: the installed version, a panel showing the current update status, and
 * a button to check for updates. AboutRoot gets an AboutViewModel through Koin, collects its state
 * and passes it down. It also handles the view model's one-off events by calling ApkInstaller or
 * the back-navigation callback. AboutScreen itself keeps no state: it draws only from AboutState
 * and reports every tap through onAction as an AboutAction. The previews at the end render the
 * same AboutScreen for each of the six UpdateStatus branches, with an onAction that does nothing.
 */
package cz.jalmevel.sort_hub.presentation.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.domain.AppRelease
import cz.jalmevel.sort_hub.presentation.ObserveAsEvents
import cz.jalmevel.sort_hub.presentation.UiText
import cz.jalmevel.sort_hub.presentation.asString
import cz.jalmevel.sort_hub.ui.components.OutlinedPanel
import cz.jalmevel.sort_hub.ui.components.PanelRowDivider
import cz.jalmevel.sort_hub.ui.components.PrimaryActionButton
import cz.jalmevel.sort_hub.ui.components.SecondaryActionButton
import cz.jalmevel.sort_hub.ui.theme.SortHubTheme
import cz.jalmevel.sort_hub.ui.theme.TextSecondary
import java.io.File
import kotlin.math.roundToInt
import org.koin.compose.viewmodel.koinViewModel

/**
 * Connects the view model to the stateless screen. The model parameter defaults to a Koin-provided
 * instance, so callers normally pass only the back callback.
 */
@Composable
fun AboutRoot(
    onNavigateBack: () -> Unit,
    model: AboutViewModel = koinViewModel(),
) {
    // The lifecycle-aware collection stops while the lifecycle is below STARTED, so the state does
    // not update the screen in the background.
    val state by model.state.collectAsStateWithLifecycle()
    // The context is read here, during composition, because the event handler below runs outside
    // composition and still needs it for ApkInstaller.
    val context = LocalContext.current

    // Work that needs an Android context or the navigation callback is handled here, so
    // AboutScreen and the previews never touch either of them.
    ObserveAsEvents(model.events) { event ->
        when (event) {
            is AboutEvent.InstallApk -> ApkInstaller.install(context, event.apk)
            // Instead of installing, this event sends the user to the system setting that allows
            // installs from unknown sources.
            AboutEvent.RequestInstallPermission -> ApkInstaller.openUnknownSourcesSettings(context)
            // Back navigation reaches the caller as an event from the view model, not straight
            // from the back-button click.
            AboutEvent.NavigateBack -> onNavigateBack()
        }
    }

    // The method reference passes every AboutAction to the view model unchanged.
    AboutScreen(state = state, onAction = model::onAction)
}

/**
 * Everything shown comes from state, and every tap goes out through onAction, which is why the
 * previews can render it with a fake state and an empty lambda.
 */
@Composable
fun AboutScreen(
    state: AboutState,
    onAction: (AboutAction) -> Unit,
) {
    // Během stahování držíme displej — delší download nesmí obrazovku uspat.
    val isDownloading = state.update is UpdateStatus.Downloading
    val view = LocalView.current
    // The effect is keyed on isDownloading. When the value changes, onDispose first sets the flag
    // to false, then the new effect sets the new value. For example, going from Downloading to
    // ReadyToInstall turns the flag off, and leaving the screen also turns it off.
    DisposableEffect(view, isDownloading) {
        view.keepScreenOn = isDownloading
        onDispose { view.keepScreenOn = false }
    }

    // The content column applies the Scaffold's inner padding before making itself scrollable, so
    // it scrolls below the top bar. The extra 16dp padding is added inside the scrolling area.
    Scaffold(
        topBar = {
            Column {
                // The title is left empty on purpose, so the bar holds only the back arrow,
                // coloured with the primary colour.
                CenterAlignedTopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = { onAction(AboutAction.OnBackClick) }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = null,
                            )
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        navigationIconContentColor = MaterialTheme.colorScheme.primary,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        actionIconContentColor = MaterialTheme.colorScheme.primary,
                    ),
                )
                // The divider sits in the same Column as the app bar, so it is part of the top bar
                // and does not scroll with the content.
                PanelRowDivider()
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Panel Nainstalovaná verze.
            InstalledVersionPanel(state)

            // Stavový blok aktualizací.
            UpdateStatusPanel(
                status = state.update,
                onAction = onAction,
            )

            // Sekundární tlačítko "Zkontrolovat aktualizace".
            // Během Checking/Downloading zamknuté.
            SecondaryActionButton(
                text = stringResource(R.string.update_check),
                onClick = { onAction(AboutAction.OnCheckClick) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.update !is UpdateStatus.Checking
                    && state.update !is UpdateStatus.Downloading,
            )
        }
    }
}

/**
 * Stacks a heading, the app name, a version line and a server row, with inset dividers between the
 * sections.
 */
@Composable
private fun InstalledVersionPanel(state: AboutState) {
    OutlinedPanel(modifier = Modifier.fillMaxWidth()) {
        // The column adds no spacing of its own; the gaps come from the padding on each Text,
        // which is why the version line has only 2dp above it.
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                text = stringResource(R.string.about_installed_version),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            )
            PanelDivider()
            // appName is a UiText, so it is turned into a string here during composition.
            Text(
                text = state.appName.asString(),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp),
            )
            // The format string gets versionName and versionCode in that order. For example, the
            // preview's "1.0" and 1 fill its two placeholders.
            Text(
                text = stringResource(
                    R.string.about_version_format,
                    state.versionName,
                    state.versionCode,
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = TextSecondary,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 14.dp),
            )
            PanelDivider()
            // Řádek "Server".
            InfoRow(
                label = stringResource(R.string.about_server),
                value = state.serverHost,
            )
        }
    }
}

/**
 * The 16dp horizontal inset lines the divider up with the 16dp text padding used throughout the
 * panel.
 */
@Composable
private fun PanelDivider() {
    PanelRowDivider(modifier = Modifier.padding(horizontal = 16.dp))
}

/**
 * The label keeps its natural width. weight(1f) gives the value all the remaining width,
 * right-aligned, so a long server host wraps inside that space and does not push the label aside.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = TextSecondary,
        )
        // This keeps at least 16dp between the label and the value, even when the value fills its
        // whole width.
        Spacer(Modifier.width(16.dp))
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * The content depends only on which UpdateStatus is passed in. Only Available and ReadyToInstall
 * show a button. Failed turns its UiText message into a string and puts it into the error format
 * string.
 */
@Composable
private fun UpdateStatusPanel(
    status: UpdateStatus,
    onAction: (AboutAction) -> Unit,
) {
    OutlinedPanel(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (status) {
                // While checking, a 24dp spinner sits next to the status text. The check button
                // outside this panel is disabled in this state.
                UpdateStatus.Checking -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 3.dp)
                    Spacer(Modifier.width(12.dp))
                    StatusText(stringResource(R.string.update_checking))
                }
                // This branch shows text only; checking again is still possible through the
                // secondary button below the panel.
                UpdateStatus.UpToDate -> StatusText(stringResource(R.string.update_up_to_date))
                is UpdateStatus.Available -> {
                    // The release's versionName and versionCode fill the format string. Below it,
                    // the release notes appear only when they contain something other than
                    // whitespace.
                    StatusText(
                        stringResource(
                            R.string.update_available_format,
                            status.release.versionName,
                            status.release.versionCode,
                        ),
                    )
                    // Poznámky k vydání (changelog).
                    if (status.release.notes.isNotBlank()) {
                        Text(
                            text = status.release.notes,
                            style = MaterialTheme.typography.bodyMedium,
                            color = TextSecondary,
                        )
                    }
                    // The action carries no release. Which release gets downloaded is left to
                    // whatever handles onAction.
                    PrimaryActionButton(
                        text = stringResource(R.string.update_download),
                        onClick = { onAction(AboutAction.OnDownloadClick) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                is UpdateStatus.Downloading -> {
                    // Copying the value into a local val lets the null check smart-cast it to
                    // Float, both for the lambda and for the percentage below.
                    val progress = status.progress
                    if (progress != null) {
                        // The lambda form gives the indicator a fraction between 0 and 1, read
                        // when the indicator is drawn.
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The fraction becomes a whole percentage. For example, 0.43 times 100
                        // gives 43.0, which rounds to 43 in the format string.
                        StatusText(
                            stringResource(
                                R.string.update_downloading_format,
                                (progress * 100).roundToInt(),
                            ),
                        )
                    } else {
                        // Velikost neznámá → neurčitý indikátor.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        // When the total size is unknown, a plain downloading message is shown
                        // with no percentage.
                        StatusText(stringResource(R.string.update_downloading))
                    }
                }
                is UpdateStatus.ReadyToInstall -> {
                    // The install button sends OnInstallClick. The actual install is done in
                    // AboutRoot, through ApkInstaller, when an InstallApk event arrives.
                    StatusText(stringResource(R.string.update_ready))
                    PrimaryActionButton(
                        text = stringResource(R.string.update_install),
                        onClick = { onAction(AboutAction.OnInstallClick) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                is UpdateStatus.Failed -> StatusText(
                    stringResource(R.string.update_failed_format, status.message.asString()),
                )
            }
        }
    }
}

/**
 * This gives every status line in the panel the same bodyLarge, semibold style.
 */
@Composable
private fun StatusText(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Each preview passes a single UpdateStatus to AboutPreview; the rest of the state is the same in
 * all of them.
 */
@Preview(name = "About — kontrola", showBackground = true)
@Composable
private fun AboutCheckingPreview() =
    AboutPreview(UpdateStatus.Checking)

@Preview(name = "About — aktuální", showBackground = true)
@Composable
private fun AboutUpToDatePreview() =
    AboutPreview(UpdateStatus.UpToDate)

@Preview(name = "About — dostupná aktualizace", showBackground = true)
@Composable
private fun AboutAvailablePreview() =
    AboutPreview(UpdateStatus.Available(previewRelease))

/**
 * 0.43 draws a bar 43% full with "43" in the downloading text.
 */
@Preview(name = "About — stahování (známá velikost)", showBackground = true)
@Composable
private fun AboutDownloadingPreview() =
    AboutPreview(UpdateStatus.Downloading(release = previewRelease, progress = 0.43f))

/**
 * A null progress takes the indeterminate branch.
 */
@Preview(name = "About — stahování (neurčitě)", showBackground = true)
@Composable
private fun AboutDownloadingUnknownSizePreview() =
    AboutPreview(UpdateStatus.Downloading(release = previewRelease, progress = null))

/**
 * The screen never reads the File, so a bare file name is enough here.
 */
@Preview(name = "About — připraveno k instalaci", showBackground = true)
@Composable
private fun AboutReadyToInstallPreview() =
    AboutPreview(UpdateStatus.ReadyToInstall(previewRelease, File("sorthub-1.1.apk")))

@Preview(name = "About — chyba stahování", showBackground = true)
@Composable
private fun AboutFailedPreview() =
    AboutPreview(UpdateStatus.Failed(UiText.StringResource(R.string.error_no_internet)))

/**
 * The theme wrapper is needed because AboutScreen takes its colours and typography from
 * MaterialTheme.
 */
@Composable
private fun AboutPreview(status: UpdateStatus) {
    SortHubTheme {
        AboutScreen(state = previewState(status), onAction = {})
    }
}

/**
 * The arguments are positional and follow the order of AboutState's constructor. Only the update
 * status differs between previews.
 */
private fun previewState(update: UpdateStatus) = AboutState(
    UiText.DynamicString("SortHub"),
    "1.0",
    1,
    "budejce",
    "preview.server.example",
    update,
)

/**
 * This release object is shared by the Available, Downloading and ReadyToInstall previews.
 */
private val previewRelease = AppRelease(
    2,
    "1.1",
    "https://example.invalid/sorthub-1.1.apk",
    "",
    null,
    "Opravy skenování",
)
