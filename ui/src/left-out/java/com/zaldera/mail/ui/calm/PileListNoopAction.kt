package com.zaldera.mail.ui.calm

/** No-op callback without arguments. */
object PileListNoopAction : () -> Unit {
    /**
     * One shared instance that does nothing when called.
     */
    override fun invoke() {}
}
