/*
 * Returns the content type, possibly null, of the item at an index; out-of-range indexes throw.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.ScreenerSender

class WaitingListItemsTypeLookup(
    private val contentType: (ScreenerSender) -> Any?,
    private val items: List<ScreenerSender>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
