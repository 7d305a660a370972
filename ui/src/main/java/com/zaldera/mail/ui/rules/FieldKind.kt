package com.zaldera.mail.ui.rules

/**
 * Kind of value a rule condition field expects.
 */
internal enum class FieldKind {
    /**
     * Size and age both hold numbers but are kept as separate kinds.
     */
    TEXT, ADDRESS, BOOL, NUMBER_SIZE, NUMBER_AGE, ACCOUNT, PRIORITY
}
