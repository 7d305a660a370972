package com.zaldera.mail.ui.calm

// Index → key mapping for the lazy `items` call: applies `key` to the item at `index`.
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie in 0 until items.size; null entries reach key as null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
