/*
 * Returns computerName() and hosts() as one pair, with the name first.
 */
package com.zaldera.mail.ui.settings

internal fun SendToPhoneState.computerAndHosts(): Pair<String, List<String>> =
    computerName() to hosts()
