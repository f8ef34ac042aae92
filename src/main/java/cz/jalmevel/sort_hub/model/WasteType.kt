/*
 * Holds one waste type; code, icon, category and unit may be null, and isDangerous defaults to
 * false.
 */
package cz.jalmevel.sort_hub.model

data class WasteType(
    val id: String,
    val name: String,
    val code: String?,
    val iconUrl: String?,
    val category: WasteTypeCategory?,
    val unit: WasteUnit?,
    val isEnabled: Boolean,
    val description: String? = null,
    val isDangerous: Boolean = false
)
