/*
 * Adapts contentType to an index lookup, returning contentType(items[index]).
 */
package com.zaldera.mail.ui.theme

class TableListContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
