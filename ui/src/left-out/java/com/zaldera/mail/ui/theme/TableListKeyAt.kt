/*
 * Adapts key to an index lookup, returning key(items[index]).
 */
package com.zaldera.mail.ui.theme

class TableListKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
