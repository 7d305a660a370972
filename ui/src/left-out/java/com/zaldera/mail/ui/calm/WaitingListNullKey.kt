/*
 * A key function that returns null for every item passed in.
 */
package com.zaldera.mail.ui.calm

internal object WaitingListNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
