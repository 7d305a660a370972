package com.zaldera.mail.ui.calm

/** No-op callback taking a Boolean. */
object PileListNoopBoolean : (Boolean) -> Unit {
    /**
     * One shared instance whose argument is always ignored.
     */
    override fun invoke(it: Boolean) {}
}
