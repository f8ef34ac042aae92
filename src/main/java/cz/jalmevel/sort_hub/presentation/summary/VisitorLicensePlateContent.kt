package cz.jalmevel.sort_hub.presentation.summary

import androidx.compose.runtime.Composable

/**
 * Content of the visitor section that shows the license plate chip.
 */
internal class VisitorLicensePlateContent(
    private val state: SummaryState,
    private val onAction: (SummaryAction) -> Unit,
) : @Composable () -> Unit {

    /**
     * Lets an instance be passed wherever a composable lambda is expected.
     */
    @Composable
    override fun invoke() {
        // Shows the plate from the state captured at construction.
        LicensePlateChip(
            plate = state.licensePlate,
            onAction = onAction,
        )
    }
}
