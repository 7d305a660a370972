package com.zaldera.mail.ui.theme

/** Returns null for every item. */
object TableListNullKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
