/*
 * Gives the key of the item at a list index, which must be in range.
 */
package com.zaldera.mail.ui.calm

internal class WaitingListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
