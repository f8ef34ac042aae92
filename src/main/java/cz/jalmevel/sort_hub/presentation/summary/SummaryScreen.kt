/*
 * Shows the summary of a visit: the visitor's details and license plate, the waste list or a
 * blocked reason, and the action buttons at the bottom. SummaryRoot collects SummaryState from a
 * SummaryViewModel and passes it to the stateless SummaryScreen along with model::onAction. Every
 * tap, edit or dismissal is sent up as a SummaryAction, and the screen never changes state itself.
 * Dialogs therefore open and close only when the model flips flags such as isEditingLicensePlate
 * or showSuccessDialog. A non-null blockedReason changes three places together: the waste list
 * becomes a warning panel, the plate row is hidden, and the actions shrink to one back button.
 */
package cz.jalmevel.sort_hub.presentation.summary

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.KeyboardHide
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Recycling
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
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
import cz.jalmevel.sort_hub.ui.components.dialogInset
import cz.jalmevel.sort_hub.ui.components.sortHubDialogProperties
import cz.jalmevel.sort_hub.ui.keyboard.ImeControl
import cz.jalmevel.sort_hub.ui.keyboard.LocalImeControl
import cz.jalmevel.sort_hub.ui.theme.SortHubTheme
import cz.jalmevel.sort_hub.ui.theme.AlertPale
import cz.jalmevel.sort_hub.ui.theme.AlertRed
import cz.jalmevel.sort_hub.ui.theme.OnTeal
import cz.jalmevel.sort_hub.ui.theme.OnTealPale
import cz.jalmevel.sort_hub.ui.theme.Teal
import cz.jalmevel.sort_hub.ui.theme.TealPale
import cz.jalmevel.sort_hub.ui.theme.TextSecondary

/**
 * Public test tags that let code outside this file find the blocked panel, the edit button, the
 * legal entity banner and the plate chip in the semantics tree.
 */
const val TAG_BLOCKED_REASON = "summary_blocked_reason"
const val TAG_EDIT_ACTION = "summary_edit_action"
const val TAG_LEGAL_ENTITY_BANNER = "summary_legal_entity_banner"
const val TAG_LICENSE_PLATE_EDIT = "summary_license_plate_edit"

/**
 * Connects the view model to the stateless screen. The model parameter defaults to a Koin-resolved
 * instance, so callers can pass their own. Navigation and snackbars are handed out through
 * callbacks rather than handled here.
 */
@Composable
fun SummaryRoot(
    onNavigateToScan: () -> Unit,
    onNavigateToEdit: () -> Unit,
    onShowSnackbar: (UiText) -> Unit,
    model: SummaryViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen shows the latest state after it returns to the foreground.
    val state by model.state.collectAsStateWithLifecycle()
    // One-shot events such as navigation and snackbars travel on a separate flow from state, so
    // they are handled as they arrive rather than being redrawn from state on every recomposition.
    ObserveAsEvents(flow = model.events) { event ->
        when (event) {
            SummaryEvent.NavigateToScan -> onNavigateToScan()
            SummaryEvent.NavigateToEdit -> onNavigateToEdit()
            is SummaryEvent.ShowSnackbar -> onShowSnackbar(event.message)
        }
    }
    // A method reference to onAction is passed, so SummaryScreen depends only on plain state and a
    // callback. The previews use this to render it without a view model.
    SummaryScreen(state = state, onAction = model::onAction)
}

/**
 * Lays out the top bar, the scrolling content, the bottom actions and any open dialogs, all driven
 * purely by state. Every interaction leaves through onAction.
 */
@Composable
fun SummaryScreen(state: SummaryState, onAction: (SummaryAction) -> Unit) {
    // Back closes the topmost open dialog first, otherwise leaves the screen.
    BackHandler {
        // The checks run in order and the first true flag wins. For example, if showSuccessDialog
        // and isEditingLicensePlate are both true, Back sends only OnSuccessDismiss and leaves the
        // plate dialog open.
        onAction(
            when {
                state.showSuccessDialog -> SummaryAction.OnSuccessDismiss
                state.isEditingLicensePlate -> SummaryAction.OnLicensePlateDismiss
                state.showReplaceVisitorDialog -> SummaryAction.OnReplaceVisitorDismiss
                state.showDiscardSessionDialog -> SummaryAction.OnDiscardSessionDismiss
                else -> SummaryAction.OnBackClick
            },
        )
    }
    // The bottom bar is SummaryActions, so the buttons stay fixed while the LazyColumn in the body
    // scrolls under the top bar.
    Scaffold(
        topBar = {
            Column {
                CenterAlignedTopAppBar(
                    title = { SummaryTitle() },
                    navigationIcon = { SummaryNavigationIcon(onAction) },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        navigationIconContentColor = MaterialTheme.colorScheme.primary,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        actionIconContentColor = MaterialTheme.colorScheme.primary,
                    ),
                )
                // A full-width divider separates the app bar from the content. Section rows use
                // the inset SectionDivider instead.
                PanelRowDivider()
            }
        },
        bottomBar = { SummaryActions(state = state, onAction = onAction) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The content order is: top spacer, optional legal entity banner, visitor section,
            // then the blocked panel or the waste list, then the bottom spacer.
            item { SummaryIntro() }
            // The banner appears only when isLegalEntity is true. It receives
            // legalEntityMunicipality, not the visitor's municipality field.
            if (state.isLegalEntity) item { LegalEntityBanner(state.legalEntityMunicipality) }
            item { VisitorSection(state = state, onAction = onAction) }
            val blockedReason = state.blockedReason
            // blockedReason is copied to a local val so the smart cast to non-null works inside
            // the item lambda. A blocked visit never shows the waste list.
            if (blockedReason != null) item { BlockedReasonPanel(blockedReason) } else item { WasteSection(state.items) }
            item { SummaryFooter() }
        }
    }
    // Each dialog is composed only while its flag is true. Closing one means the model clears the
    // flag after a dismiss or confirm action.
    if (state.isEditingLicensePlate) LicensePlateDialog(state = state, onAction = onAction)
    // Both buttons only send actions. What replacing the visitor does is decided by the model on
    // OnReplaceVisitorConfirm.
    if (state.showReplaceVisitorDialog) {
        ConfirmDialog(
            title = stringResource(R.string.dialog_replace_visitor_title),
            message = stringResource(R.string.dialog_replace_visitor_message),
            confirmText = stringResource(R.string.dialog_replace_visitor_confirm),
            dismissText = stringResource(R.string.action_cancel),
            onConfirm = { onAction(SummaryAction.OnReplaceVisitorConfirm) },
            onDismiss = { onAction(SummaryAction.OnReplaceVisitorDismiss) },
        )
    }
    // This uses the same ConfirmDialog pattern as the replace dialog. Cancel and Back both send
    // OnDiscardSessionDismiss.
    if (state.showDiscardSessionDialog) {
        ConfirmDialog(
            title = stringResource(R.string.dialog_discard_session_title),
            message = stringResource(R.string.dialog_discard_session_message),
            confirmText = stringResource(R.string.dialog_discard_session_confirm),
            dismissText = stringResource(R.string.action_cancel),
            onConfirm = { onAction(SummaryAction.OnDiscardSessionConfirm) },
            onDismiss = { onAction(SummaryAction.OnDiscardSessionDismiss) },
        )
    }
    // The success dialog's dismiss request and its button both send OnSuccessDismiss, the same
    // action Back sends first in the chain above.
    if (state.showSuccessDialog) CompletionSuccessDialog { onAction(SummaryAction.OnSuccessDismiss) }
}

@Composable
private fun SummaryTitle() {
    Text(
        text = stringResource(R.string.summary_title),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun SummaryNavigationIcon(onAction: (SummaryAction) -> Unit) {
    // Sends the same OnBackClick as system Back with no dialog open.
    IconButton(onClick = { onAction(SummaryAction.OnBackClick) }) {
        Icon(Icons.Outlined.ArrowBack, contentDescription = stringResource(R.string.action_back))
    }
}

/**
 * With spacedBy(12.dp), this 8 dp spacer puts the first content 8 + 12 = 20 dp below the top.
 * SummaryFooter gives the same gap at the bottom.
 */
@Composable
private fun SummaryIntro() = Spacer(Modifier.height(8.dp))

/**
 * The bottom counterpart of SummaryIntro. It adds 8 dp to the list spacing so the last item clears
 * the bottom of the list.
 */
@Composable
private fun SummaryFooter() = Spacer(Modifier.height(8.dp))

/**
 * Shared card shell for the visitor and waste sections. It draws a header row with a decorative
 * icon and bold title, then an inset divider, then the caller's rows.
 */
@Composable
private fun SummarySection(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Any modifier from the caller is extended with fillMaxWidth, so every section spans the list
    // width.
    OutlinedPanel(modifier = modifier.fillMaxWidth()) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // contentDescription is null because the title next to the icon already carries
                // the meaning for screen readers.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = TextSecondary,
                )
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) lets a long title take the remaining width after the 22 dp icon and
                // 12 dp gap, instead of pushing past the edge.
                Text(
                    modifier = Modifier.weight(1f),
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Because the header always ends with a divider, callers must not start their content
            // with one. VisitorSection and WasteSection add dividers only between their own rows.
            SectionDivider()
            content()
        }
    }
}

/**
 * The 16 dp inset matches the horizontal padding of the header and SectionRow, so dividers line up
 * with the text rather than the panel edge.
 */
@Composable
private fun SectionDivider() =
    PanelRowDivider(modifier = Modifier.padding(horizontal = 16.dp))

/**
 * A single labelled row with optional leading and trailing slots and an optional bold value. It
 * uses the same 16/14 dp padding as the section header.
 */
@Composable
private fun SectionRow(
    label: String,
    value: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading content sits before the label with no extra spacer, so any gap has to come from
        // the leading composable itself.
        leading?.invoke()
        Text(
            modifier = Modifier.weight(1f),
            text = label,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A null value draws nothing, which keeps the value column empty for rows that only use
        // trailing.
        if (value != null) {
            Text(
                text = value,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        trailing?.invoke()
    }
}

/**
 * Shows municipality and collection yard rows only when they are not blank, then the license plate
 * row unless the visit is blocked. The section title is the visitor's name.
 */
@Composable
internal fun VisitorSection(state: SummaryState, onAction: (SummaryAction) -> Unit) {
    val municipalityLabel = stringResource(R.string.summary_municipality_label)
    val yardLabel = stringResource(R.string.summary_yard_label)
    // Pairs are built first so the loop below knows which row is first. Example: a blank
    // municipality and a non-blank yard give a single yard row with no divider above it.
    val details = buildList {
        if (state.municipality.isNotBlank()) add(municipalityLabel to state.municipality)
        if (state.collectionYard.isNotBlank()) add(yardLabel to state.collectionYard)
    }
    SummarySection(
        icon = Icons.Outlined.Person,
        title = state.visitorName,
    ) {
        // A divider goes only between rows (index > 0), because SummarySection already ends its
        // header with one.
        details.forEachIndexed { index, (label, value) ->
            if (index > 0) SectionDivider()
            SectionRow(label = label, value = value)
        }
        // The plate row is hidden while blocked, so no plate edit can start from a blocked visit.
        if (state.blockedReason == null) {
            // With no detail rows, the plate row follows the header divider directly. Adding a
            // divider here would double it.
            if (details.isNotEmpty()) SectionDivider()
            SectionRow(
                label = stringResource(R.string.summary_license_plate_label),
                trailing = {
                    LicensePlateChip(plate = state.licensePlate, onAction = onAction)
                },
            )
        }
    }
}

/**
 * A clickable chip that shows the plate, or an add label when there is none. Any tap sends
 * OnEditLicensePlateClick, whatever the plate's value.
 */
@Composable
internal fun LicensePlateChip(plate: String, onAction: (SummaryAction) -> Unit) {
    // isNotBlank treats a plate made only of spaces as missing, so the chip then shows the add
    // text and the add description.
    val hasLicensePlate = plate.isNotBlank()
    val description = stringResource(
        if (hasLicensePlate) R.string.summary_license_plate_edit_description
        else R.string.summary_license_plate_add_description,
    )
    // The semantics description tells screen readers whether the tap edits or adds a plate, and
    // the test tag lets code outside find the chip.
    Surface(
        onClick = { onAction(SummaryAction.OnEditLicensePlateClick) },
        modifier = Modifier
            .testTag(TAG_LICENSE_PLATE_EDIT)
            .semantics {
                contentDescription = description
            },
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
    ) {
        // The visible text is the plate itself when present, otherwise the add label. The text and
        // border both use the primary color.
        Text(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            text = if (hasLicensePlate) plate else stringResource(R.string.summary_license_plate_add),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Lists each waste item with its quantity and unit, marking dangerous ones, or shows a centered
 * message when there are no items.
 */
@Composable
internal fun WasteSection(items: List<WasteItemUi>) {
    SummarySection(
        icon = Icons.Outlined.Recycling,
        title = stringResource(R.string.summary_waste_list_title),
    ) {
        // An empty list gets a centered message with 32 dp vertical padding instead of rows, so
        // the section never has only its header.
        if (items.isEmpty()) {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 32.dp),
                text = stringResource(R.string.summary_empty_message),
                color = TextSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        } else {
            // As in VisitorSection, dividers go between rows only. For three items that means two
            // dividers.
            items.forEachIndexed { index, item ->
                if (index > 0) SectionDivider()
                // The value joins quantity and unit with a space and trims the ends. For example,
                // "250" and "kg" give "250 kg", while an empty unit gives "250" with no trailing
                // space.
                SectionRow(
                    label = item.name,
                    value = "${item.formattedQuantity} ${item.unitSymbol}".trim(),
                    leading = if (item.isDangerous) {
                        {
                            HazardMark()
                        }
                    } else {
                        null
                    },
                )
            }
        }
    }
}

/**
 * Edits the draft plate. The field shows state.licensePlateInput and sends every change as
 * OnLicensePlateChange, so it displays only what the model writes back. Confirm and Cancel send
 * separate actions.
 */
@Composable
private fun LicensePlateDialog(state: SummaryState, onAction: (SummaryAction) -> Unit) {
    // The IME control comes from a composition local, so this dialog shares the one instance
    // provided higher up rather than owning its own.
    val control = LocalImeControl.current
    val toggleDescription = stringResource(
        if (control.isEnabled) R.string.summary_license_plate_keyboard_hide_description
        else R.string.summary_license_plate_keyboard_description,
    )
    // The FocusRequester is remembered so the same instance stays attached to the field across
    // recompositions.
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, this runs once each time the dialog enters composition and puts focus in the
    // plate field.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Also keyed on Unit, so the hide registered here runs once, when the dialog leaves
    // composition.
    DisposableEffect(Unit) { onDisposeImeControl(control) }
    AlertDialog(
        modifier = Modifier.dialogInset(),
        onDismissRequest = { onAction(SummaryAction.OnLicensePlateDismiss) },
        title = { LicensePlateDialogTitle() },
        text = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the field all the width left after the 4 dp spacer and the
                // keyboard toggle button.
                OutlinedTextField(
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester),
                    value = state.licensePlateInput,
                    onValueChange = { onAction(SummaryAction.OnLicensePlateChange(it)) },
                    label = { LicensePlateFieldLabel() },
                    singleLine = true,
                    shape = MaterialTheme.shapes.extraSmall,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = TextSecondary,
                    ),
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Focus is requested before toggling, so the plate field is the focused target
                // when the control changes the keyboard.
                IconButton(
                    onClick = {
                        focusRequester.requestFocus()
                        control.toggle()
                    },
                ) {
                    KeyboardToggleContent(control, toggleDescription)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onAction(SummaryAction.OnLicensePlateConfirm) }) {
                ConfirmLabel()
            }
        },
        dismissButton = {
            TextButton(onClick = { onAction(SummaryAction.OnLicensePlateDismiss) }) {
                CancelLabel()
            }
        },
        properties = sortHubDialogProperties,
    )
}

@Composable
private fun LicensePlateDialogTitle() = Text(stringResource(R.string.summary_license_plate_dialog_title))

@Composable
private fun LicensePlateFieldLabel() = Text(stringResource(R.string.summary_license_plate_label))

@Composable
private fun KeyboardToggleContent(control: ImeControl, description: String) {
    // Like the description, the icon shows what a tap does next: hide while enabled, show otherwise.
    Icon(
        imageVector = if (control.isEnabled) Icons.Outlined.KeyboardHide else Icons.Outlined.Keyboard,
        contentDescription = description,
        tint = MaterialTheme.colorScheme.primary,
    )
}

@Composable
private fun ConfirmLabel() = Text(stringResource(R.string.action_confirm))

@Composable
private fun CancelLabel() = Text(stringResource(R.string.action_cancel))

/**
 * Hides the keyboard again when the dialog leaves composition, so the control is back in its
 * suppressed starting state for the next text field.
 */
private fun DisposableEffectScope.onDisposeImeControl(control: ImeControl): DisposableEffectResult =
    onDispose { control.hide() }

/**
 * A red warning panel that shows a fixed title and the model's reason text verbatim. It stands in
 * for the waste list while the visit is blocked.
 */
@Composable
internal fun BlockedReasonPanel(reason: String) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(TAG_BLOCKED_REASON),
        shape = MaterialTheme.shapes.medium,
        color = AlertPale,
        border = BorderStroke(1.dp, AlertRed),
    ) {
        // Top alignment keeps the icon beside the first line when the reason wraps onto several
        // lines.
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = Icons.Outlined.ErrorOutline,
                contentDescription = stringResource(R.string.summary_blocked_icon_description),
                modifier = Modifier.size(20.dp),
                tint = AlertRed,
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    modifier = Modifier,
                    text = stringResource(R.string.summary_blocked_title),
                    color = AlertRed,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    modifier = Modifier.padding(top = 6.dp),
                    text = reason,
                    color = AlertRed,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * A teal information banner for legal entities with a fixed title. A second line naming the
 * municipality appears only when one is given.
 */
@Composable
internal fun LegalEntityBanner(municipality: String) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(TAG_LEGAL_ENTITY_BANNER),
        shape = MaterialTheme.shapes.medium,
        color = TealPale,
        border = BorderStroke(1.dp, Teal),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = stringResource(R.string.summary_legal_entity_icon_description),
                modifier = Modifier.size(20.dp),
                tint = Teal,
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    modifier = Modifier,
                    text = stringResource(R.string.summary_legal_entity_title),
                    color = OnTealPale,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                // A blank municipality skips the formatted line entirely, rather than filling the
                // format string with an empty value.
                if (municipality.isNotBlank()) {
                    Text(
                        modifier = Modifier,
                        text = stringResource(R.string.summary_legal_entity_municipality, municipality),
                        color = OnTealPale,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * The bottom bar: a top divider, then a row of buttons chosen by state flags. Each button only
 * sends its action.
 */
@Composable
private fun SummaryActions(state: SummaryState, onAction: (SummaryAction) -> Unit) {
    Column {
        PanelRowDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A blocked visit gets one full-width button that sends OnBackClick, the same action
            // as the top bar arrow.
            if (state.blockedReason != null) {
                PrimaryActionButton(
                    modifier = Modifier.fillMaxWidth(),
                    text = stringResource(R.string.summary_blocked_back),
                    onClick = { onAction(SummaryAction.OnBackClick) },
                )
            } else {
                // Each visible button takes weight(1f), so they share the width equally. For
                // example, two visible buttons each get half the row minus the 12 dp gap. If all
                // three flags are false, the row is empty but still padded.
                if (state.canCreate) {
                    SecondaryActionButton(
                        modifier = Modifier.weight(1f),
                        text = stringResource(R.string.summary_create),
                        onClick = { onAction(SummaryAction.OnCreateClick) },
                    )
                }
                if (state.canEdit) {
                    SecondaryActionButton(
                        modifier = Modifier
                            .weight(1f)
                            .testTag(TAG_EDIT_ACTION),
                        text = stringResource(R.string.summary_edit),
                        onClick = { onAction(SummaryAction.OnEditClick) },
                    )
                }
                if (state.canComplete) {
                    // The Box carries the weight so the progress indicator can be centered over
                    // the Complete button in the same slot.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        PrimaryActionButton(
                            modifier = Modifier.fillMaxWidth(),
                            text = stringResource(R.string.summary_complete),
                            onClick = { onAction(SummaryAction.OnCompleteClick) },
                            enabled = !state.isCompleting,
                        )
                        // While isCompleting is true, the button above is disabled and this
                        // spinner is drawn over it, so a second tap cannot send another
                        // OnCompleteClick.
                        if (state.isCompleting) {
                            CircularProgressIndicator(
                                modifier = Modifier.height(20.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A custom Dialog with a dark rounded surface is used instead of AlertDialog. The same onDismiss
 * serves both the dismiss request and the button inside.
 */
@Composable
private fun CompletionSuccessDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss, properties = sortHubDialogProperties) {
        Surface(
            modifier = Modifier.dialogInset(),
            shape = MaterialTheme.shapes.large,
            color = OnTealPale,
        ) {
            CompletionSuccessContent(onDismiss = onDismiss)
        }
    }
}

@Composable
private fun CompletionSuccessContent(onDismiss: () -> Unit) {
    // Drawn on the dark OnTealPale surface, so the icon and texts use OnTeal.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Outlined.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = OnTeal,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.summary_success_title),
            color = OnTeal,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // This button calls the same onDismiss passed to the dialog, so tapping it and dismissing
        // the dialog have the same effect.
        TextButton(onClick = onDismiss) {
            Text(
                text = stringResource(R.string.summary_success_dismiss),
                color = OnTeal,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Uses previewSummaryState without overriding items, so the list shows whatever SummaryState's
 * default items produce.
 */
@Preview
@Composable
private fun SummaryScreenEmptyPreview() {
    SortHubTheme {
        SummaryScreen(state = previewSummaryState(), onAction = {})
    }
}

@Preview
@Composable
private fun SummaryScreenPopulatedPreview() {
    SortHubTheme {
        SummaryScreen(
            state = previewSummaryState().copy(items = previewWasteItems),
            onAction = {},
        )
    }
}

@Preview
@Composable
private fun SummaryScreenLegalEntityPreview() {
    SortHubTheme {
        SummaryScreen(
            state = previewSummaryState().copy(
                isLegalEntity = true,
                items = previewWasteItems,
            ),
            onAction = {},
        )
    }
}

/**
 * Setting blockedReason shows the warning panel in place of the waste list, hides the plate row
 * and leaves only the back button.
 */
@Preview
@Composable
private fun SummaryScreenBlockedPreview() {
    SortHubTheme {
        SummaryScreen(
            state = previewSummaryState().copy(blockedReason = "Visitor is blocked"),
            onAction = {},
        )
    }
}

/**
 * Sample state for the previews. Only canCreate is switched on here, and every other field keeps
 * SummaryState's defaults.
 */
internal fun previewSummaryState() = SummaryState(
    visitorName = "Jan Novák",
    municipality = "Planá",
    collectionYard = "Sběrný dvůr Planá",
    licensePlate = "1AB 1234",
    canCreate = true,
)

/**
 * Sample items with distinct ids. One of them is dangerous, so the previews show both the plain
 * row and the leading hazard mark.
 */
internal val previewWasteItems = listOf(
    WasteItemUi(
        id = "rubble",
        name = "Stavební suť",
        formattedQuantity = "250",
        unitSymbol = "kg",
        isDangerous = false,
    ),
    WasteItemUi(
        id = "electronics",
        name = "Elektrozařízení",
        formattedQuantity = "1",
        unitSymbol = "ks",
        isDangerous = true,
    ),
    WasteItemUi(
        id = "insulation",
        name = "Izolace",
        formattedQuantity = "5",
        unitSymbol = "ks",
        isDangerous = false,
    ),
)
