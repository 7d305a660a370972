package com.zaldera.mail.ui.calm

/** Returns null for any item. */
object PileListItemNullKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null key.
     */
    override fun invoke(it: Any?): Any? = null
}
