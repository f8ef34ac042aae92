package cz.jalmevel.sort_hub.presentation.edit

private class WasteGuideContentTypeItems(
    private val contentType: (Any?) -> Any?,
    private val items: List<WasteGuideCategoryUi>,
) : (Int) -> Any? {
    /**
     * Looks up the item at this index and applies contentType to it.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
