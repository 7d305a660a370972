package com.zaldera.mail.ui.rules

/**
 * A sentence-style description for a rule: a [template] and the [values] that fill it in.
 */
internal data class Phrase(val template: String, val values: List<String>)
