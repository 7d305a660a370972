package com.zaldera.mail.ui.calm

// Index → content-type mapping for the lazy `items` call: applies `contentType`
// to the item at `index`.
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up items on each call, so index 3 needs items.size of at least 4.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
