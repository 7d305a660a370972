package com.zaldera.mail.ui.calm

/** Maps an index to the key of the item at that index. */
class PileListItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
