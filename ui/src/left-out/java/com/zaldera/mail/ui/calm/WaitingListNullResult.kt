package com.zaldera.mail.ui.calm

// Default content type for list items: none.
object WaitingListNullResult : (Any?) -> Void? {
    /**
     * Ignores its argument; a Void? result can only ever be null.
     */
    override fun invoke(it: Any?): Void? = null
}
