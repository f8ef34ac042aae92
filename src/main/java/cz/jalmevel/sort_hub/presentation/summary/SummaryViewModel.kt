package cz.jalmevel.sort_hub.presentation.summary

import cz.jalmevel.sort_hub.model.WasteSubmissionItem
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

private const val UNKNOWN_QUANTITY = "—"

private fun WasteSubmissionItem.toUi(index: Int): WasteItemUi {
    // Rows without an id are keyed by position and type, so reordering changes those keys.
    val stableId = id ?: "row-$index-${wasteType.id}"
    val name = wasteType.name
    // Up to two decimals with the locale's separator: 3.0 shows "3"; a null value shows a dash.
    val quantity = value?.let { numeric ->
        DecimalFormat(
            "0.##",
            DecimalFormatSymbols.getInstance(Locale.getDefault())
        ).format(numeric)
    } ?: UNKNOWN_QUANTITY
    val unit = wasteType.unit?.symbol ?: ""
    val hazardous = wasteType.isDangerous

    return WasteItemUi(stableId, name, quantity, unit, hazardous)
}
