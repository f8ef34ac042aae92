/*
 * Turns a raw scan string into a checked waste session. Each scan enters through onAction, is
 * parsed into a code and is then verified against the remote data source in the view model's
 * coroutine scope. The state flow holds only a loading flag, which blocks further scans, while
 * snackbars and navigation are sent once through a channel. For an allowed or blocked result, the
 * shared active session is updated before navigation is sent.
 */
package cz.jalmevel.sort_hub.presentation.scan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.domain.ActiveWasteSession
import cz.jalmevel.sort_hub.domain.Result
import cz.jalmevel.sort_hub.domain.TimeProvider
import cz.jalmevel.sort_hub.domain.WasteRemoteDataSource
import cz.jalmevel.sort_hub.model.QrVerification
import cz.jalmevel.sort_hub.presentation.UiText
import cz.jalmevel.sort_hub.presentation.toUiText
import cz.jalmevel.sort_hub.scanner.DeepLinkParser
import cz.jalmevel.sort_hub.scanner.ScannerInput
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ScanViewModel(
    private val dataSource: WasteRemoteDataSource,
    private val activeSession: ActiveWasteSession,
    private val scannerInput: ScannerInput,
    private val timeProvider: TimeProvider,
) : ViewModel() {

    private val _state = MutableStateFlow(ScanState())
    val state = _state.asStateFlow()

    /**
     * A channel with default capacity suspends each send until the UI collects, and receiveAsFlow
     * hands each event to a single collector.
     */
    private val _events = Channel<ScanEvent>()
    val events = _events.receiveAsFlow()

    fun onAction(action: ScanAction) {
        when (action) {
            is ScanAction.OnScanReceived -> receiveScan(action.rawUri)
        }
    }

    private fun receiveScan(rawUri: String) {
        // Ignore scans while a verification is in progress
        if (_state.value.isLoading) {
            scannerInput.consume()
            return
        }
        scannerInput.consume()
        // Surrounding whitespace is trimmed before parsing. A null result shows only a snackbar
        // and never sets the loading flag.
        val code = DeepLinkParser.parseQrPayload(rawUri.trim())
        if (code == null) {
            viewModelScope.launch {
                _events.send(ScanEvent.ShowSnackbar(UiText.StringResource(R.string.error_invalid_scan)))
            }
            return
        }
        viewModelScope.launch {
            // The flag is set inside the coroutine, so every branch below has to clear it, or all
            // later scans would be ignored.
            _state.update { it.copy(isLoading = true) }
            when (val result = dataSource.verifyQrCode(code)) {
                is Result.Error -> {
                    _state.update { it.copy(isLoading = false) }
                    _events.send(ScanEvent.ShowSnackbar(result.error.toUiText()))
                }
                is Result.Success -> when (val verification = result.data) {
                    is QrVerification.Allowed -> {
                        activeSession.setCatalogue(verification.wasteTypes)
                        // A missing licence plate falls back to the associated plate, and a
                        // missing arrival time to the provider's current time; for example,
                        // arrivedAt null becomes timeProvider.now().
                        activeSession.set(
                            verification.submission.copy(
                                licensePlate = verification.submission.licensePlate
                                    ?: verification.submission.associatedLicensePlate,
                                arrivedAt = verification.submission.arrivedAt ?: timeProvider.now(),
                            )
                        )
                        _state.update { it.copy(isLoading = false) }
                        _events.send(ScanEvent.NavigateToSummary)
                    }
                    is QrVerification.Blocked -> {
                        // A blocked visit still goes to the summary, but the session is marked as
                        // blocked.
                        activeSession.block(verification.visit)
                        _state.update { it.copy(isLoading = false) }
                        _events.send(ScanEvent.NavigateToSummary)
                    }
                    is QrVerification.Rejected -> {
                        _state.update { it.copy(isLoading = false) }
                        // The rejection message is shown as given.
                        _events.send(ScanEvent.ShowSnackbar(UiText.DynamicString(verification.message)))
                    }
                }
            }
        }
    }
}
