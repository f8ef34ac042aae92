/*
 * Drives the delivery summary screen by mirroring the shared active session into a SummaryState
 * flow. Init starts two collectors: one watches pending scanner input, the other combines the
 * current submission with the blocked visit and re-renders the state whenever either changes. User
 * actions arrive through onAction and either toggle dialog and editor flags or change the session
 * through edit, set or clear. Completing sends a draft of the submission to the remote data source
 * and stores the returned submission back in the session. Navigation to scan is never sent
 * directly by an action; it is emitted only when the combined flows report no submission and no
 * blocked visit.
 */
package cz.jalmevel.sort_hub.presentation.summary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.jalmevel.sort_hub.domain.ActiveWasteSession
import cz.jalmevel.sort_hub.domain.Result
import cz.jalmevel.sort_hub.domain.TimeProvider
import cz.jalmevel.sort_hub.domain.WasteRemoteDataSource
import cz.jalmevel.sort_hub.model.BlockedVisit
import cz.jalmevel.sort_hub.model.WasteSubmission
import cz.jalmevel.sort_hub.model.WasteSubmissionItem
import cz.jalmevel.sort_hub.model.toDraft
import cz.jalmevel.sort_hub.presentation.toUiText
import cz.jalmevel.sort_hub.scanner.ScannerInput
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Placeholder quantity for an item that has no numeric value.
 */
private const val UNKNOWN_QUANTITY = "—"

private fun WasteSubmissionItem.toUi(index: Int): WasteItemUi {
    // Items without an id get a position-based key, e.g. index 2 with waste type id 7 gives
    // "row-2-7".
    val stableId = id ?: "row-$index-${wasteType.id}"
    // Formats with at most two decimals and the default locale's separator, e.g. 3.0 gives "3" and
    // 1.236 gives "1.24".
    val quantity = value?.let { numeric ->
        DecimalFormat(
            "0.##",
            DecimalFormatSymbols.getInstance(Locale.getDefault())
        ).format(numeric)
    } ?: UNKNOWN_QUANTITY

    return WasteItemUi(
        id = stableId,
        name = wasteType.name,
        formattedQuantity = quantity,
        unitSymbol = wasteType.unit?.symbol ?: "",
        isDangerous = wasteType.isDangerous,
    )
}

class SummaryViewModel(
    private val activeSession: ActiveWasteSession,
    private val dataSource: WasteRemoteDataSource,
    private val scannerInput: ScannerInput,
    private val timeProvider: TimeProvider,
) : ViewModel() {

    /**
     * Updated through update, so the scanner collector and the session collector can both change
     * fields without overwriting each other.
     */
    private val _state = MutableStateFlow(SummaryState())
    val state = _state.asStateFlow()

    /**
     * A rendezvous channel: send suspends until the UI collects, and each event reaches one
     * collector only.
     */
    private val _events = Channel<SummaryEvent>()
    val events = _events.receiveAsFlow()

    init {
        observePendingScans()
        // collectLatest cancels an unfinished render, such as a pending NavigateToScan send, when
        // a newer session pair arrives.
        viewModelScope.launch {
            // A blocked visit takes precedence over the current submission.
            combine(activeSession.current, activeSession.blocked) { submission, blocked ->
                submission to blocked
            }.collectLatest { (submission, blocked) ->
                when {
                    // A blocked render clears the items and every action flag, so the screen
                    // becomes read-only.
                    blocked != null -> renderBlockedVisit(blocked)
                    submission != null -> renderSubmission(submission)
                    else -> _events.send(SummaryEvent.NavigateToScan)
                }
            }
        }
    }

    /**
     * Create and Edit share one path, and both success dismissal and discard confirmation clear
     * the session.
     */
    fun onAction(action: SummaryAction) {
        when (action) {
            SummaryAction.OnBackClick -> {
                requestLeavingSession()
            }

            SummaryAction.OnCreateClick,
            SummaryAction.OnEditClick -> {
                navigateToEdit()
            }

            SummaryAction.OnCompleteClick -> {
                submit()
            }

            SummaryAction.OnSuccessDismiss -> {
                clearSessionAndNavigateToScan()
            }

            SummaryAction.OnEditLicensePlateClick -> {
                openLicensePlateEditor()
            }

            is SummaryAction.OnLicensePlateChange -> {
                // Only the editor text changes; the session keeps the old plate until
                // OnLicensePlateConfirm.
                _state.update { it.copy(licensePlateInput = action.value) }
            }

            SummaryAction.OnLicensePlateConfirm -> {
                confirmLicensePlate()
            }

            SummaryAction.OnLicensePlateDismiss -> {
                closeLicensePlateEditor()
            }

            SummaryAction.OnReplaceVisitorConfirm -> {
                replaceVisitor()
            }

            SummaryAction.OnReplaceVisitorDismiss -> {
                dismissPendingScan()
            }

            SummaryAction.OnDiscardSessionConfirm -> {
                clearSessionAndNavigateToScan()
            }

            SummaryAction.OnDiscardSessionDismiss -> {
                _state.update { it.copy(showDiscardSessionDialog = false) }
            }
        }
    }

    private fun observePendingScans() {
        viewModelScope.launch {
            scannerInput.pending.collectLatest { pending ->
                // A scan dropped elsewhere (the Edit screen's dismiss) takes this question with it.
                if (pending == null) _state.update { it.copy(showReplaceVisitorDialog = false) }
                // A scan with no visitor on screen is ignored here and stays pending.
                if (pending != null && hasVisitor()) {
                    // A finished delivery or a blocked visit has nothing worth keeping, so the
                    // visitor is replaced at once without asking.
                    if (!_state.value.showSuccessDialog && _state.value.blockedReason == null) {
                        _state.update { it.copy(showReplaceVisitorDialog = true) }
                    } else {
                        replaceVisitor()
                    }
                }
            }
        }
    }

    /**
     * The pending scan is not consumed here, unlike dismissPendingScan.
     */
    private fun replaceVisitor() {
        _state.update {
            it.copy(
                showReplaceVisitorDialog = false,
            )
        }
        clearSessionAndNavigateToScan()
    }

    private fun dismissPendingScan() {
        scannerInput.consume()
        _state.update { it.copy(showReplaceVisitorDialog = false) }
    }

    /**
     * Confirmation is requested only for an unfinished submission; a blocked-only visit or a
     * completed one is cleared at once.
     */
    private fun requestLeavingSession() {
        if (activeSession.current.value != null && !_state.value.showSuccessDialog) {
            _state.update { it.copy(showDiscardSessionDialog = true) }
        } else {
            clearSessionAndNavigateToScan()
        }
    }

    /**
     * Does nothing without a current submission; the input starts from the stored plate, or empty
     * if none.
     */
    private fun openLicensePlateEditor() {
        activeSession.current.value?.let { submission ->
            _state.update {
                it.copy(
                    isEditingLicensePlate = true,
                    licensePlateInput = submission.licensePlate.orEmpty(),
                )
            }
        }
    }

    private fun closeLicensePlateEditor() {
        _state.update { it.copy(isEditingLicensePlate = false) }
    }

    private fun confirmLicensePlate() {
        activeSession.current.value?.let { submission ->
            val value = _state.value.licensePlateInput.trim()
            // Trimmed input that is empty is stored as null, e.g. "  " gives null and " 1AB 2345 "
            // gives "1AB 2345".
            activeSession.edit(submission.copy(licensePlate = value.ifEmpty { null }))
            _state.update { it.copy(isEditingLicensePlate = false) }
        }
    }

    private fun hasVisitor(): Boolean =
        activeSession.current.value != null || activeSession.blocked.value != null

    /**
     * The plate falls back to associatedLicensePlate, then to empty, and the submission itself may
     * be null.
     */
    private fun renderBlockedVisit(visit: BlockedVisit) {
        val submission = visit.submission
        _state.update {
            it.copy(
                visitorName = visit.user.name,
                isLegalEntity = submission?.legalEntity != null,
                legalEntityMunicipality = submission?.legalEntity?.municipality.orEmpty(),
                municipality = submission?.municipality.orEmpty(),
                collectionYard = submission?.collectionYard?.name.orEmpty(),
                licensePlate = submission?.licensePlate
                    ?: submission?.associatedLicensePlate.orEmpty(),
                items = emptyList(),
                blockedReason = visit.reason,
                canCreate = false,
                canEdit = false,
                canComplete = false,
                isCompleting = false,
                showSuccessDialog = false,
                isEditingLicensePlate = false,
            )
        }
    }

    /**
     * Leaves isCompleting and showSuccessDialog untouched, so a re-render after a successful
     * submit keeps the success dialog.
     */
    private fun renderSubmission(submission: WasteSubmission) {
        val items = submission.items.mapIndexed { index, item -> item.toUi(index) }
        _state.update {
            it.copy(
                visitorName = submission.user.name,
                isLegalEntity = submission.legalEntity != null,
                legalEntityMunicipality = submission.legalEntity?.municipality.orEmpty(),
                municipality = submission.municipality.orEmpty(),
                collectionYard = submission.collectionYard?.name.orEmpty(),
                licensePlate = submission.licensePlate.orEmpty(),
                items = items,
                blockedReason = null,
                canCreate = items.isEmpty(),
                canEdit = items.isNotEmpty(),
                canComplete = items.isNotEmpty(),
            )
        }
    }

    private fun navigateToEdit() {
        // Both flags are false during a blocked visit, so no navigation event is sent.
        if (!_state.value.canCreate && !_state.value.canEdit) return
        viewModelScope.launch { _events.send(SummaryEvent.NavigateToEdit) }
    }

    private fun submit() {
        val submission = activeSession.current.value ?: return
        // isCompleting stops a second request while one is in flight, and an empty submission is
        // never sent.
        if (_state.value.isCompleting || submission.items.isEmpty()) return

        viewModelScope.launch {
            _state.update { it.copy(isCompleting = true) }
            // The draft is stamped with the time at the moment of completion.
            val commitDraft = submission.toDraft(appliedAt = timeProvider.now())
            when (val result = dataSource.updateSubmission(submission.id, commitDraft, submission.user)) {
                is Result.Error -> {
                    // Resetting the flag lets the user retry after the error snackbar.
                    _state.update { it.copy(isCompleting = false) }
                    _events.send(SummaryEvent.ShowSnackbar(result.error.toUiText()))
                }

                is Result.Success -> {
                    // The server's returned submission replaces the local one before the success
                    // dialog appears.
                    activeSession.set(result.data)
                    _state.update { it.copy(isCompleting = false, showSuccessDialog = true) }
                }
            }
        }
    }

    /**
     * Only clears the session; NavigateToScan follows from the init collector once both session
     * flows are null.
     */
    private fun clearSessionAndNavigateToScan() {
        activeSession.clear()
    }

}
