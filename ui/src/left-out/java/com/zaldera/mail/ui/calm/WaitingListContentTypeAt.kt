/*
 * Gives the content type of the item at a list index, which must be in range.
 */
package com.zaldera.mail.ui.calm

internal class WaitingListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
