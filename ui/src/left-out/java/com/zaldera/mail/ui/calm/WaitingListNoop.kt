/*
 * A callback with no arguments that does nothing when invoked.
 */
package com.zaldera.mail.ui.calm

internal object WaitingListNoop : () -> Unit {
    override fun invoke() = Unit
}
