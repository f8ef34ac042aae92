package cz.jalmevel.sort_hub.presentation.edit

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.jalmevel.sort_hub.domain.ActiveWasteSession
import cz.jalmevel.sort_hub.model.WasteSubmission
import cz.jalmevel.sort_hub.model.WasteSubmissionItem
import cz.jalmevel.sort_hub.model.WasteType
import cz.jalmevel.sort_hub.scanner.ScannerInput
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class EditViewModel(
    private val activeSession: ActiveWasteSession,
    private val savedStateHandle: SavedStateHandle,
    private val scannerInput: ScannerInput,
) : ViewModel() {
    // Null when no visitor is open; the screen then navigates to the scan.
    private val submission: WasteSubmission? = activeSession.current.value
    // Counter for the ids of rows added during this edit session.
    private var addedRowCount = 0
    /**
     * Stays empty when no visitor is open, so the add menu has nothing to offer.
     */
    private var wasteTypes: List<WasteType> = emptyList()
    // Each row's waste type, keyed by the row id (not the typeId) so two rows
    // may share a type and each row keeps its own type reference when saving.
    private val rowTypes = mutableMapOf<String, WasteType>()

    /**
     * Builds the rows in a property initializer, and toEditableItem writes into rowTypes, so
     * rowTypes must stay declared above this property. availableTypes and the guide stay empty
     * until init fills them.
     */
    private val _state = MutableStateFlow(
        EditState(
            items = submission?.items.orEmpty().mapIndexed { index, item -> item.toEditableItem(index) },
        ).withCanSave().withOpeningFocus(),
    )
    val state: StateFlow<EditState> = _state.asStateFlow()

    /**
     * Buffered, so an event sent in init or before the UI collects is kept, not dropped.
     * receiveAsFlow hands each event to a single collector, once.
     */
    private val _events = Channel<EditEvent>(Channel.BUFFERED)
    val events: Flow<EditEvent> = _events.receiveAsFlow()

    init {
        observePendingScans()
        if (submission == null) {
            viewModelScope.launch { _events.send(EditEvent.NavigateToScan) }
        } else {
            // A one-time snapshot. Later changes to the session's types are not observed here.
            wasteTypes = activeSession.wasteTypes.value
            updateAvailableTypes()
            _state.update { it.copy(wasteGuide = buildWasteGuide(wasteTypes)) }
        }
    }

    fun onAction(action: EditAction) {
        when (action) {
            EditAction.OnBackClick -> navigateBack()
            // Closing always works. Opening only happens while some type is available.
            EditAction.OnAddTypeClick -> _state.update { state ->
                state.copy(isTypeMenuExpanded = !state.isTypeMenuExpanded && state.availableTypes.isNotEmpty())
            }
            EditAction.OnFocusApplied -> _state.update { it.copy(focusTarget = null) }
            EditAction.OnGuideClick -> _state.update { it.copy(showWasteGuide = true) }
            EditAction.OnGuideDismiss -> _state.update { it.copy(showWasteGuide = false) }
            EditAction.OnSaveClick -> saveSubmission()
            // Scanning again means a new visitor, so it asks the same replace-visitor question.
            EditAction.OnAddMoreClick -> _state.update { it.copy(showReplaceVisitorDialog = true) }
            is EditAction.OnDeleteClick -> deleteItem(action.itemId)
            is EditAction.OnQuantityChange -> updateQuantity(action.itemId, action.value)
            is EditAction.OnTypeSelected -> addType(action.typeId)
            // Confirming replaces the visitor, loses this unsaved data and
            // opens the intake scan.
            EditAction.OnReplaceVisitorConfirm -> {
                _state.update { it.copy(showReplaceVisitorDialog = false) }
                // Unlike dismissing, this leaves the pending scan unconsumed.
                activeSession.clear()
                viewModelScope.launch { _events.send(EditEvent.NavigateToScan) }
            }
            // Keeping the current visitor drops the pending scan and closes
            // the dialog.
            EditAction.OnReplaceVisitorDismiss -> dismissPendingScan()
        }
    }

    // Surfaces a scan arriving while this visitor is open, without leaving
    // the screen first. The dialog only shows while a visitor is actually open.
    private fun observePendingScans() {
        viewModelScope.launch {
            scannerInput.pending.collectLatest { pending ->
                if (pending != null && activeSession.current.value != null) {
                    _state.update { it.copy(showReplaceVisitorDialog = true) }
                }
            }
        }
    }

    // Keeping the visitor consumes the pending scan and hides the prompt.
    private fun dismissPendingScan() {
        scannerInput.consume()
        _state.update { it.copy(showReplaceVisitorDialog = false) }
    }

    private fun updateQuantity(itemId: String, value: String) {
        // Stores the raw text before validation, so what was typed is restored exactly.
        savedStateHandle[quantityKey(itemId)] = value
        _state.update { state ->
            state.copy(
                items = state.items.map { item ->
                    if (item.id == itemId) {
                        item.copy(
                            quantityInput = value,
                            hasQuantityError = !value.isValidQuantity(),
                        )
                    } else {
                        item
                    }
                },
            ).withCanSave()
        }
    }

    private fun deleteItem(itemId: String) {
        // Drops the saved text so no stale quantity outlives its row.
        savedStateHandle.remove<String>(quantityKey(itemId))
        rowTypes.remove(itemId)
        _state.update { state ->
            val deletedIndex = state.items.indexOfFirst { it.id == itemId }
            val remainingItems = state.items.filterNot { it.id == itemId }
            state.copy(
                items = remainingItems,
                isTypeMenuExpanded = false,
                // Focus moves to the successor of the deleted row, falling
                // back to the add-type action.
                focusTarget = focusAfterDelete(remainingItems, deletedIndex),
            ).withCanSave()
        }
        // The deleted row's type becomes available in the add menu again.
        updateAvailableTypes()
    }

    private fun addType(typeId: String) {
        // Rejects types that are disabled or already on a row. The add menu offers each type at
        // most once, although server rows may repeat a type.
        if (_state.value.availableTypes.none { it.id == typeId }) return
        val type = wasteTypes.firstOrNull { it.id == typeId } ?: return
        // Ids run "new-0", "new-1" and so on, and never repeat within this ViewModel.
        val rowId = "$ADDED_ROW_PREFIX${addedRowCount++}"
        rowTypes[rowId] = type
        // The empty entry makes the new row start invalid, which blocks saving until a quantity is
        // entered.
        savedStateHandle[quantityKey(rowId)] = ""
        _state.update { state ->
            state.copy(
                items = state.items + type.toEditableItem(rowId, quantityInput = ""),
                isTypeMenuExpanded = false,
                focusTarget = EditFocusTarget.Row(rowId),
            ).withCanSave()
        }
        updateAvailableTypes()
    }

    private fun updateAvailableTypes() {
        _state.update { state ->
            state.copy(
                availableTypes = wasteTypes
                    .filter { it.isEnabled }
                    .filterNot { type -> state.items.any { it.wasteTypeId == type.id } }
                    .map { it.toUi() },
            ).withCanSave()
        }
    }

    private fun saveSubmission() {
        val currentSubmission = submission ?: return
        val state = _state.value
        // canSave is false with no rows or with any invalid quantity, so every saved value is a
        // finite number above zero.
        if (!state.canSave) return
        activeSession.edit(
            currentSubmission.copy(
                items = state.items.map { item -> item.toSubmissionItem() },
            ),
        )
        viewModelScope.launch { _events.send(EditEvent.NavigateBack) }
    }

    private fun EditableWasteItemUi.toSubmissionItem(): WasteSubmissionItem =
        WasteSubmissionItem(
            // Generated row ids and rows added during this edit session have
            // no server identity.
            id = id.takeUnless { it.startsWith(SERVER_ROW_PREFIX) || it.startsWith(ADDED_ROW_PREFIX) },
            wasteType = rowTypes.getValue(id),
            value = quantityInput.toDoubleOrNull(),
        )

    private fun navigateBack() {
        viewModelScope.launch { _events.send(EditEvent.NavigateBack) }
    }

    private fun WasteSubmissionItem.toEditableItem(index: Int): EditableWasteItemUi =
        // Rows without an id get one from their position and type, so
        // repeated rows stay independently editable without collisions.
        (id ?: "$SERVER_ROW_PREFIX$index-${wasteType.id}").let { rowId ->
            rowTypes[rowId] = wasteType
            // Text saved in the SavedStateHandle wins over the submission's value, so an unsaved
            // edit, even an invalid one, survives recreation.
            val quantityInput = savedStateHandle.get<String>(quantityKey(rowId))
                ?: value.toQuantityInput()
            EditableWasteItemUi(
                id = rowId,
                wasteTypeId = wasteType.id,
                name = wasteType.name,
                quantityInput = quantityInput,
                unitSymbol = wasteType.unit?.symbol.orEmpty(),
                hasQuantityError = !quantityInput.isValidQuantity(),
                isDangerous = wasteType.isDangerous,
            )
        }

    private fun WasteType.toEditableItem(rowId: String, quantityInput: String): EditableWasteItemUi =
        EditableWasteItemUi(
            id = rowId,
            wasteTypeId = id,
            name = name,
            quantityInput = quantityInput,
            unitSymbol = unit?.symbol.orEmpty(),
            hasQuantityError = !quantityInput.isValidQuantity(),
            isDangerous = isDangerous,
        )

    /**
     * Groups the enabled types by their category. An enabled type without a
     * category is listed once under an uncategorised entry.
     */
    private fun buildWasteGuide(types: List<WasteType>): List<WasteGuideCategoryUi> {
        val enabledTypes = types.filter { it.isEnabled }
        // Types without a category collect under the null key.
        val byCategory = enabledTypes.groupBy { it.category?.id }
        val categories = enabledTypes
            .mapNotNull { it.category }
            .distinctBy { it.id }
            .map { category ->
                WasteGuideCategoryUi(
                    id = category.id,
                    name = category.name.takeIf { it.isNotBlank() },
                    description = category.description?.takeIf { it.isNotBlank() },
                    isDangerous = category.isDangerous,
                    types = byCategory.getValue(category.id).map { it.toGuideType() },
                )
            }
        val uncategorised = byCategory[null]
        return if (uncategorised == null) {
            categories
        } else {
            // The uncategorised group is always listed last.
            categories + WasteGuideCategoryUi(
                id = UNCATEGORISED_GUIDE_ID,
                name = null,
                description = null,
                isDangerous = false,
                types = uncategorised.map { it.toGuideType() },
            )
        }
    }

    private fun WasteType.toGuideType(): WasteGuideTypeUi =
        WasteGuideTypeUi(
            id = id,
            name = name,
            description = description?.takeIf { it.isNotBlank() },
            isDangerous = isDangerous,
        )

    private fun WasteType.toUi(): WasteTypeUi =
        WasteTypeUi(
            id = id,
            name = name,
            unitSymbol = unit?.symbol.orEmpty(),
            isDangerous = isDangerous,
        )

    private fun EditState.withCanSave(): EditState =
        copy(canSave = items.isNotEmpty() && items.none { it.hasQuantityError })

    // Initial focus: the first invalid row while one exists, otherwise the
    // first row, otherwise the always-focusable add-type action.
    private fun EditState.withOpeningFocus(): EditState =
        copy(
            focusTarget = items.firstOrNull { it.hasQuantityError }?.let { EditFocusTarget.Row(it.id) }
                ?: items.firstOrNull()?.let { EditFocusTarget.Row(it.id) }
                ?: EditFocusTarget.AddType,
        )

    // With a row in the deleted position its input is focused; otherwise —
    // the last row was deleted — focus the last remaining row; an empty list
    // falls back to the add-type action.
    private fun focusAfterDelete(
        remainingItems: List<EditableWasteItemUi>,
        deletedIndex: Int,
    ): EditFocusTarget =
        remainingItems.getOrNull(deletedIndex)?.let { EditFocusTarget.Row(it.id) }
            ?: remainingItems.lastOrNull()?.let { EditFocusTarget.Row(it.id) }
            ?: EditFocusTarget.AddType

    // A whole value drops its ".0" suffix in the editor.
    private fun Double?.toQuantityInput(): String =
        when {
            this == null -> ""
            // Example: 3.0 becomes "3", while 2.5 stays "2.5".
            this % 1.0 == 0.0 -> toLong().toString()
            else -> toString()
        }

    private fun String.isValidQuantity(): Boolean = toDoubleOrNull()?.let { value ->
        value.isFinite() && value > 0.0
    } ?: false

    private fun quantityKey(rowId: String): String = "$QUANTITY_KEY_PREFIX$rowId"

    private companion object {
        const val ADDED_ROW_PREFIX = "new-"
        const val SERVER_ROW_PREFIX = "row-"
        const val QUANTITY_KEY_PREFIX = "edit.quantity."
        const val UNCATEGORISED_GUIDE_ID = "guide-uncategorised"
    }
}
