package com.zaldera.mail.ui.main

/**
 * Matches the "onebmail.special" property to an entry name ignoring case; null if unset or
 * unmatched.
 */
internal fun shotSpecial(): SpecialView? =
    System.getProperty("onebmail.special")
        ?.let { s -> SpecialView.entries.firstOrNull { it.name.equals(s, ignoreCase = true) } }
