package com.zaldera.mail.core.api

/** Body typeface for mail: sans-serif or serif. */
enum class ReadingFont {
    /**
     * An exhaustive when over this enum must cover both typefaces.
     */
    SANS,
    SERIF,
}
