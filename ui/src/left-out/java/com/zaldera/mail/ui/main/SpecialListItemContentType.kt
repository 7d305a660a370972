/*
 * Turns a per-item content-type function into a lookup by index over items; bad indexes throw.
 */
package com.zaldera.mail.ui.main

class SpecialListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
