/*
 * The view model keeps one state flow for the About screen and a channel of one-off events that
 * the UI consumes. Creating it fetches the latest release at once. The result sets the update
 * status to up to date, available, ready to install (when a cached file exists) or failed. A
 * download collects a flow of progress and completion steps and writes each one into the state;
 * completion marks the release ready and also emits an install event. Download and install
 * requests first check the install permission and emit a permission request event when it is not
 * granted, while any non-null scanner input emits a navigate-back event.
 */
package cz.jalmevel.sort_hub.presentation.about

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.domain.AppUpdateDataSource
import cz.jalmevel.sort_hub.domain.DownloadStep
import cz.jalmevel.sort_hub.domain.Result
import cz.jalmevel.sort_hub.domain.UpdatePolicy
import cz.jalmevel.sort_hub.presentation.UiText
import cz.jalmevel.sort_hub.presentation.toUiText
import cz.jalmevel.sort_hub.scanner.ScannerInput
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the About screen: shows the installed version against the latest published release and
 * walks it through checking → downloading → installing. The download reports progress.
 */
class AboutViewModel(
    private val dataSource: AppUpdateDataSource,
    private val installedVersionCode: Int,
    installedVersionName: String,
    yard: String,
    serverHost: String,
    private val installPermission: InstallPermission,
    scannerInput: ScannerInput,
) : ViewModel() {

    /**
     * The installed version and server details are fixed at construction, and afterwards only the
     * update field changes, always through setUpdate.
     */
    private val _state = MutableStateFlow(
        AboutState(
            appName = UiText.StringResource(R.string.app_name),
            versionName = installedVersionName,
            versionCode = installedVersionCode,
            yard = yard,
            serverHost = serverHost,
        ),
    )
    val state: StateFlow<AboutState> = _state.asStateFlow()

    /**
     * Created with the default rendezvous capacity, so send suspends until the UI collects the
     * event, and receiveAsFlow hands each event to a single collector.
     */
    private val _events = Channel<AboutEvent>()
    val events: Flow<AboutEvent> = _events.receiveAsFlow()

    /**
     * Only onDownloadClick assigns this, and it stays set after the job ends, so onCheckClick
     * relies on isActive rather than on null.
     */
    private var downloadJob: Job? = null

    init {
        // This first check skips the guards in onCheckClick because nothing else can be running
        // yet.
        check()
        viewModelScope.launch {
            // Any non-null scanned value leaves the screen; the value itself is ignored.
            scannerInput.pending.filterNotNull().collect { _events.send(AboutEvent.NavigateBack) }
        }
    }

    fun onAction(action: AboutAction) {
        when (action) {
            AboutAction.OnCheckClick -> onCheckClick()
            AboutAction.OnDownloadClick -> onDownloadClick()
            AboutAction.OnInstallClick -> onInstallClick()
            AboutAction.OnBackClick -> viewModelScope.launch { _events.send(AboutEvent.NavigateBack) }
        }
    }

    private fun onCheckClick() {
        // These guards stop a second fetch from running alongside the first and stop Checking from
        // overwriting a Downloading status during a download.
        if (_state.value.update is UpdateStatus.Checking) return
        if (downloadJob != null && downloadJob?.isActive == true) return

        check()
    }

    private fun check() {
        viewModelScope.launch {
            setUpdate(UpdateStatus.Checking)
            when (val result = dataSource.fetchLatest()) {
                is Result.Error -> setUpdate(UpdateStatus.Failed(result.error.toUiText()))
                is Result.Success -> {
                    val release = result.data
                    // Equal or lower releases both count as up to date here, so only a strictly
                    // newer release is offered.
                    if (!UpdatePolicy.isNewer(release, installedVersionCode)) {
                        // A cached APK for an already-installed/older release is dead weight.
                        dataSource.discardCached()
                        setUpdate(UpdateStatus.UpToDate)
                    } else {
                        // Offer the already downloaded file for install when one is cached.
                        val cached = dataSource.cachedApk(release)
                        setUpdate(
                            if (cached != null) UpdateStatus.ReadyToInstall(release, cached)
                            else UpdateStatus.Available(release),
                        )
                    }
                }
            }
        }
    }

    private fun onDownloadClick() {
        // A download can only start from Available; for example, a tap while Downloading or
        // ReadyToInstall returns here and does nothing.
        val release = (_state.value.update as? UpdateStatus.Available)?.release ?: return
        if (!installPermission.isGranted()) {
            // Ask for the install permission before downloading anything.
            viewModelScope.launch { _events.send(AboutEvent.RequestInstallPermission) }
            return
        }

        // The fraction stays null until the first Progress step arrives from the flow.
        setUpdate(UpdateStatus.Downloading(release, null))
        downloadJob = viewModelScope.launch {
            dataSource.download(release).collect { result ->
                when (result) {
                    is Result.Error -> setUpdate(UpdateStatus.Failed(result.error.toUiText()))
                    is Result.Success -> when (val step = result.data) {
                        is DownloadStep.Progress ->
                            setUpdate(UpdateStatus.Downloading(release, step.fraction))
                        is DownloadStep.Done -> {
                            // The state is set before the event is sent because send suspends
                            // until the UI collects it, and the screen should already show the
                            // file as ready.
                            setUpdate(UpdateStatus.ReadyToInstall(release, step.apk))
                            _events.send(AboutEvent.InstallApk(step.apk))
                        }
                    }
                }
            }
        }
    }

    private fun onInstallClick() {
        // Install requests only act from ReadyToInstall; in any other status the click is ignored.
        val apk = (_state.value.update as? UpdateStatus.ReadyToInstall)?.apk ?: return
        // Permission can be revoked after the download, so check it again before installing.
        viewModelScope.launch {
            _events.send(
                if (installPermission.isGranted()) AboutEvent.InstallApk(apk)
                else AboutEvent.RequestInstallPermission,
            )
        }
    }

    /** Replaces [AboutState.update] via a CAS loop, so a background emission never clobbers another. */
    private fun setUpdate(update: UpdateStatus) {
        _state.update { it.copy(update = update) }
    }
}
