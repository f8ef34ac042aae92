package cz.jalmevel.sort_hub.presentation.edit

// Default content type for guide category items: always null.
private class WasteGuideNullKey : (Any?) -> Any? {
    /**
     * Returning null gives every category the same content type.
     */
    override fun invoke(category: Any?): Any? = null
}
