package com.zaldera.mail.core.api

/** How the reading surface is organised. STANDARD is the conversation view; FOCUS
 *  and TABLE are alternative layouts. */
enum class ReadingLayout {
    /**
     * Adding a layout forces every exhaustive when over this enum to change.
     */
    STANDARD,
    FOCUS,
    TABLE,
}
