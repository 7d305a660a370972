/*
 * A toggle callback that takes any Boolean and does nothing.
 */
package com.zaldera.mail.ui.calm

internal object WaitingListIgnoreToggle : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = Unit
}
