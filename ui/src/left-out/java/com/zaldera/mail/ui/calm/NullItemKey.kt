package com.zaldera.mail.ui.calm

// Default item lambda for the lazy `items` call: returns null for every item.
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored; every item maps to null regardless of its value or type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
