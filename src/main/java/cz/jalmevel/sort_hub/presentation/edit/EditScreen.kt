/*
 * Renders the screen for editing a list of waste items: a quantity field per item, a picker for
 * adding more types, a save bar, a waste guide bottom sheet and a confirmation dialog for
 * replacing the visitor. EditRoot collects EditViewModel state and one-off events and hands the
 * state plus an onAction callback to EditScreen, which keeps no data of its own beyond focus
 * requesters. Each user interaction becomes an EditAction, and the screen changes what it shows
 * only when new state arrives. Each row gets a field requester and a delete requester;
 * stopBeforeRow and stopAfterRow pick a row's vertical neighbours, falling through to the add-type
 * button and then the save button. When state.focusTarget is set, a LaunchedEffect requests that
 * focus and answers with OnFocusApplied.
 */
package cz.jalmevel.sort_hub.presentation.edit

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel

import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.presentation.ObserveAsEvents
import cz.jalmevel.sort_hub.presentation.UiText
import cz.jalmevel.sort_hub.ui.components.ConfirmDialog
import cz.jalmevel.sort_hub.ui.components.HazardMark
import cz.jalmevel.sort_hub.ui.components.OutlinedPanel
import cz.jalmevel.sort_hub.ui.components.PanelRowDivider
import cz.jalmevel.sort_hub.ui.components.PrimaryActionButton
import cz.jalmevel.sort_hub.ui.components.SecondaryActionButton
import cz.jalmevel.sort_hub.ui.components.focusRing
import cz.jalmevel.sort_hub.ui.keyboard.terminalKeys
import cz.jalmevel.sort_hub.ui.theme.AlertRed
import cz.jalmevel.sort_hub.ui.theme.OutlineGrey
import cz.jalmevel.sort_hub.ui.theme.SortHubTheme
import cz.jalmevel.sort_hub.ui.theme.TextSecondary

/**
 * Keeps one RowFocus per item id stable across recompositions, so a row keeps its requesters when
 * other rows are added, removed or reordered. For example, going from ids [a, b, c] to [a, c]
 * drops b's entry and reuses a's and c's; adding d creates a new entry. Duplicate ids collapse to
 * one map key, so such rows would share a RowFocus.
 */
@Composable
private fun rememberRowFocus(itemIds: List<String>): Map<String, RowFocus> {
    // Remembered without a key, so this cache outlives changes to itemIds. It is a plain map
    // rather than Compose state, so mutating it never triggers recomposition.
    val byId = remember { mutableMapOf<String, RowFocus>() }
    return remember(itemIds) {
        // Drop requesters of removed rows and reuse those of rows that are kept.
        byId.keys.retainAll(itemIds.toSet())
        itemIds.associateWith { itemId -> byId.getOrPut(itemId) { RowFocus() } }
    }
}

/**
 * Gives the field requester of the row above, for example index 2 gives the field of items[1].
 * getValue throws if the id is absent, so rowFocus must be built from the same state.items, as
 * rememberRowFocus does when given those ids.
 */
internal fun stopBeforeRow(rowFocus: Map<String, RowFocus>, state: EditState, index: Int): FocusRequester = if (index > 0) {
    rowFocus.getValue(state.items[index - 1].id).field
} else {
    // Moving up from the first row goes nowhere.
    FocusRequester.Cancel
}

/**
 * Picks where focus goes below row index: the next row's field, then the add-type button, then the
 * save button, then nowhere. For 3 items and index 2, 3 < 3 fails, so the add-type button wins if
 * any types are available. Each fallback is skipped when its button would be disabled.
 */
internal fun stopAfterRow(
    state: EditState,
    rowFocus: Map<String, RowFocus>,
    addTypeFocusRequester: FocusRequester,
    saveFocusRequester: FocusRequester,
    index: Int,
): FocusRequester = when {
    // getValue throws for an id missing from rowFocus, so the map must cover every current item.
    index + 1 < state.items.size -> rowFocus.getValue(state.items[index + 1].id).field
    state.availableTypes.isNotEmpty() -> addTypeFocusRequester
    state.canSave -> saveFocusRequester
    else -> FocusRequester.Cancel
}

/**
 * Wires the view model to the stateless screen; the view model comes from Koin unless one is
 * passed in.
 */
@Composable
fun EditRoot(
    onNavigateBack: () -> Unit,
    onNavigateToScan: () -> Unit,
    onShowSnackbar: (UiText) -> Unit,
    model: EditViewModel = koinViewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Maps each one-off event to the matching navigation or snackbar callback supplied by the
    // caller.
    ObserveAsEvents(model.events) { event ->
        when (event) {
            EditEvent.NavigateBack -> onNavigateBack()
            EditEvent.NavigateToScan -> onNavigateToScan()
            is EditEvent.ShowSnackbar -> onShowSnackbar(event.message)
        }
    }
    // The method reference sends every action straight to the view model.
    EditScreen(state = state, onAction = model::onAction)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditScreen(
    state: EditState,
    onAction: (EditAction) -> Unit,
) {
    // Active only while the dialog is shown, so back closes the dialog through the dismiss action;
    // otherwise back keeps its normal handling.
    BackHandler(enabled = state.showReplaceVisitorDialog) {
        onAction(EditAction.OnReplaceVisitorDismiss)
    }
    // Keyed on the id list, so the id-to-requester map is rebuilt only when the set or order of
    // ids changes.
    val rowFocus = rememberRowFocus(state.items.map { it.id })
    val addTypeFocusRequester = remember { FocusRequester() }
    val saveFocusRequester = remember { FocusRequester() }
    // Restarts whenever focusTarget changes. Because the key must change to relaunch, the view
    // model needs to reset the target after OnFocusApplied for a repeat of the same target to work
    // again.
    LaunchedEffect(state.focusTarget) {
        when (val focusTarget = state.focusTarget) {
            is EditFocusTarget.Row -> rowFocus[focusTarget.rowId]?.field?.requestFocus()
            // When no types are available the add-type button is disabled, so no request is made,
            // but the target is still reported as applied.
            EditFocusTarget.AddType -> {
                if (state.availableTypes.isNotEmpty()) {
                    addTypeFocusRequester.requestFocus()
                }
            }

            // Nothing to apply, so the early return skips OnFocusApplied; sending it here would
            // report a target that never existed.
            null -> return@LaunchedEffect
        }
        // Sent after a Row or AddType target is handled, even when the row id had no requester and
        // nothing received focus.
        onAction(EditAction.OnFocusApplied)
    }

    Scaffold(
        topBar = {
            Column {
                // Bar with back on the left and two actions on the right: scan again and open the
                // waste guide.
                CenterAlignedTopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = { onAction(EditAction.OnBackClick) }) {
                            Icon(Icons.Outlined.ArrowBack, contentDescription = stringResource(R.string.action_back))
                        }
                    },
                    actions = {
                        IconButton(onClick = { onAction(EditAction.OnAddMoreClick) }) {
                            Icon(Icons.Outlined.CameraAlt, contentDescription = stringResource(R.string.edit_scan_again))
                        }
                        IconButton(onClick = { onAction(EditAction.OnGuideClick) }) {
                            Icon(Icons.AutoMirrored.Outlined.MenuBook, contentDescription = stringResource(R.string.action_waste_guide))
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        navigationIconContentColor = MaterialTheme.colorScheme.primary,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        actionIconContentColor = MaterialTheme.colorScheme.primary,
                    ),
                )
                PanelRowDivider()
            }
        },
        bottomBar = {
            EditSaveBar(
                state = state,
                requester = saveFocusRequester,
                onSave = { onAction(EditAction.OnSaveClick) },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Spacers at both ends give the list top and bottom padding that scrolls with the
            // content.
            item { Spacer(Modifier.height(8.dp)) }
            // With no items the panel is left out entirely, leaving only the type picker.
            if (state.items.isNotEmpty()) {
                item {
                    WasteItemsPanelItem(
                        state = state,
                        rowFocus = rowFocus,
                        onAction = onAction,
                        addTypeFocus = addTypeFocusRequester,
                        saveFocus = saveFocusRequester,
                    )
                }
            }
            // The picker is always present so new items can be added even to an empty list.
            item {
                WasteTypePickerItem(
                    state = state,
                    addTypeFocus = addTypeFocusRequester,
                    onAction = onAction,
                )
            }
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
    // Visibility follows state, and dismissal goes through an action, so the sheet closes only
    // once the view model clears the flag.
    if (state.showWasteGuide) {
        WasteGuideSheet(
            categories = state.wasteGuide,
            onDismiss = { onAction(EditAction.OnGuideDismiss) },
        )
    }
    // Both buttons report through actions; back is routed to the dismiss action by the BackHandler
    // above.
    if (state.showReplaceVisitorDialog) {
        ConfirmDialog(
            title = stringResource(R.string.dialog_replace_visitor_title),
            message = stringResource(R.string.dialog_replace_visitor_message_editing),
            confirmText = stringResource(R.string.dialog_replace_visitor_confirm),
            dismissText = stringResource(R.string.action_cancel),
            onConfirm = { onAction(EditAction.OnReplaceVisitorConfirm) },
            onDismiss = { onAction(EditAction.OnReplaceVisitorDismiss) },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WasteGuideSheet(
    categories: List<WasteGuideCategoryUi>,
    onDismiss: () -> Unit,
) {
    // Lists every guide category in a scrollable column inside a modal sheet; dismissing calls
    // onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        ) {
            items(categories) { category ->
                WasteGuideCategoryBlock(category = category)
            }
        }
    }
}

/**
 * Heading first, then the category's types in one outlined panel.
 */
@Composable
private fun WasteGuideCategoryBlock(category: WasteGuideCategoryUi) {
    WasteGuideHeading(category = category)
    OutlinedPanel(Modifier.fillMaxWidth()) {
        Column {
            // Dividers are drawn only between rows (index > 0), so 3 types give 2 dividers and
            // none above the first.
            category.types.forEachIndexed { index, type ->
                if (index > 0) {
                    PanelRowDivider()
                }
                WasteGuideRow(type = type)
            }
        }
    }
}

@Composable
private fun WasteGuideHeading(category: WasteGuideCategoryUi) {
    Column(modifier = Modifier.padding(top = 20.dp, bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = category.name ?: stringResource(R.string.edit_guide_other),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Dangerous categories get an extra red label next to the name.
            if (category.isDangerous) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.edit_guide_dangerous),
                    color = AlertRed,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The description line is omitted when null rather than shown empty.
        if (category.description != null) {
            Text(
                text = category.description,
                modifier = Modifier.padding(top = 4.dp),
                color = TextSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * One guide entry: optional hazard mark, the name, and the description when present.
 */
@Composable
private fun WasteGuideRow(type: WasteGuideTypeUi) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (type.isDangerous) {
                HazardMark()
            }
            Text(text = type.name, style = MaterialTheme.typography.bodyMedium)
        }
        if (type.description != null) {
            Text(
                text = type.description,
                modifier = Modifier.padding(top = 2.dp),
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * One editable item: name with optional hazard mark, a decimal quantity field, the unit, and a
 * delete button. Focus moves between the field (focus.field) and delete (focus.delete)
 * horizontally, and to previous and next vertically.
 */
@Composable
internal fun EditableWasteItemRow(
    item: EditableWasteItemUi,
    focus: RowFocus,
    next: FocusRequester,
    previous: FocusRequester,
    onQuantityChange: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // Appends the item name so a screen reader can tell which row's quantity field it is on.
    val quantityDescription = stringResource(R.string.edit_quantity_description) + " " + item.name
    val focusManager = LocalFocusManager.current
    // Local TextFieldValue holds cursor and selection, which the state's plain string cannot;
    // keying on item.id resets it when the row shows a different item.
    var quantityValue by remember(item.id) { mutableStateOf(TextFieldValue(item.quantityInput)) }
    // Keep the local field in sync with the state while preserving the selection.
    if (quantityValue.text != item.quantityInput) {
        // When the state text differs from the local text, for instance after the view model
        // rewrites the input, only the text is replaced and the current selection is kept.
        quantityValue = quantityValue.copy(text = item.quantityInput)
    }
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (item.isDangerous) {
                    HazardMark()
                }
                Text(text = item.name, style = MaterialTheme.typography.bodyMedium)
            }
            // onValueChange updates the local value first so cursor and selection apply at once,
            // then reports only the text upward.
            OutlinedTextField(
                value = quantityValue,
                onValueChange = {
                    quantityValue = it
                    onQuantityChange(it.text)
                },
                modifier = Modifier
                    .width(84.dp)
                    .semantics { contentDescription = quantityDescription }
                    .focusRequester(focus.field)
                    .focusProperties {
                        // While the quantity is invalid, moving down is blocked so focus cannot
                        // leave the row downward; up and right still work.
                        down = if (item.hasQuantityError) FocusRequester.Cancel else next
                        up = previous
                        // Moving right leads to this row's delete button.
                        right = focus.delete
                    }
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) {
                            // Selects the whole text on focus, so typing replaces the quantity;
                            // with "4" the selection becomes 0 to 1.
                            quantityValue = quantityValue.copy(
                                selection = TextRange(0, quantityValue.text.length),
                            )
                        }
                    }
                    // Down, up and right keys move focus.
                    .terminalKeys(
                        { focusManager.moveFocus(FocusDirection.Down) },
                        { focusManager.moveFocus(FocusDirection.Up) },
                        { focusManager.moveFocus(FocusDirection.Right) },
                    ),
                textStyle = MaterialTheme.typography.bodyMedium.copy(textAlign = TextAlign.Center),
                isError = item.hasQuantityError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                shape = MaterialTheme.shapes.extraSmall,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = OutlineGrey,
                ),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = item.unitSymbol,
                modifier = Modifier.width(28.dp),
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // Delete button with its own requester from the same RowFocus.
            IconButton(
                onClick = onDelete,
                modifier = Modifier
                    .size(32.dp)
                    .focusRequester(focus.delete)
                    .focusProperties {
                        // Left returns to the quantity field; up and down use the row's neighbours
                        // and, unlike the field, are not blocked by a quantity error.
                        left = focus.field
                        down = next
                        up = previous
                    }
                    .focusRing(CircleShape),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = stringResource(R.string.edit_delete_description, item.name),
                    modifier = Modifier.size(18.dp),
                    tint = TextSecondary,
                )
            }
        }
        // Shown below the row only while the quantity is flagged invalid, next to the field's
        // error styling.
        if (item.hasQuantityError) {
            Text(
                text = stringResource(R.string.edit_quantity_error),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Button with an anchored dropdown of addable types. Expansion is driven only by
 * state.isTypeMenuExpanded; onExpandedChange does nothing, so the box never toggles itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WasteTypePicker(
    state: EditState,
    focus: FocusRequester,
    onAction: (EditAction) -> Unit,
) {
    ExposedDropdownMenuBox(
        expanded = state.isTypeMenuExpanded,
        onExpandedChange = {},
    ) {
        // Disabled when no types are left to add, which is also why focus paths skip it then.
        SecondaryActionButton(
            text = stringResource(R.string.edit_add_type),
            onClick = { onAction(EditAction.OnAddTypeClick) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                .menuAnchor(MenuAnchorType.PrimaryNotEditable),
            enabled = state.availableTypes.isNotEmpty(),
        )
        ExposedDropdownMenu(
            expanded = state.isTypeMenuExpanded,
            onDismissRequest = { onAction(EditAction.OnAddTypeClick) },
        ) {
            // Each entry reports its type id; adding the item and closing the menu are left to the
            // view model.
            state.availableTypes.forEach { type ->
                DropdownMenuItem(
                    text = { Text(type.name) },
                    onClick = { onAction(EditAction.OnTypeSelected(type.id)) },
                )
            }
        }
    }
}

/**
 * Save button below a divider; its requester is the last stop of stopAfterRow, and it is enabled
 * only when state.canSave is true.
 */
@Composable
private fun EditSaveBar(
    state: EditState,
    requester: FocusRequester,
    onSave: () -> Unit,
) {
    Column {
        PanelRowDivider()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            PrimaryActionButton(
                text = stringResource(R.string.edit_save),
                onClick = onSave,
                enabled = state.canSave,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(requester),
            )
        }
    }
}

/**
 * Preview with two valid items, one dangerous, and two types still available to add.
 */
@Preview(showBackground = true)
@Composable
private fun EditScreenPreparedPreview() {
    SortHubTheme {
        EditScreen(
            state = EditState(
                items = listOf(
                    EditableWasteItemUi(
                        id = "1",
                        wasteTypeId = "1",
                        name = "Plastové obaly",
                        quantityInput = "4",
                        unitSymbol = "kg",
                        hasQuantityError = false,
                        isDangerous = false,
                    ),
                    EditableWasteItemUi(
                        id = "2",
                        wasteTypeId = "5",
                        name = "Nebezpečný odpad",
                        quantityInput = "1",
                        unitSymbol = "ks",
                        hasQuantityError = false,
                        isDangerous = true,
                    ),
                ),
                availableTypes = listOf(
                    WasteTypeUi("2", "Bateriové baterie", "kg", false),
                    WasteTypeUi("3", "Elektroodpad", "kg", false),
                ),
            ),
            onAction = {},
        )
    }
}

/**
 * Preview of the error state: the second item's zero quantity is flagged by setting
 * hasQuantityError directly, with no types left to add.
 */
@Preview(showBackground = true)
@Composable
private fun EditScreenInvalidPreview() {
    SortHubTheme {
        EditScreen(
            state = EditState(
                items = listOf(
                    EditableWasteItemUi("1", "1", "Plastové obaly", "4", "kg", hasQuantityError = false, isDangerous = false),
                    EditableWasteItemUi("2", "2", "Elektroodpad", "0", "kg", hasQuantityError = true, isDangerous = false),
                ),
            ),
            onAction = {},
        )
    }
}
