package com.zaldera.mail.ui.settings

/** Default provider of this computer's name. */
internal val defaultComputerNameSource: () -> String = SendToPhoneState.Companion::defaultComputerName
