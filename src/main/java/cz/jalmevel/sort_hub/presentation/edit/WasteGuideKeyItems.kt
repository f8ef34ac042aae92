package cz.jalmevel.sort_hub.presentation.edit

private class WasteGuideKeyItems(
    private val key: (Any?) -> Any,
    private val items: List<WasteGuideCategoryUi>,
) : (Int) -> Any {
    /**
     * Throws if the index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
