package com.zaldera.mail.core.api

/** Which client a record was imported from. */
data class ImportOrigin(val kind: Kind, val profile: String? = null) {
    /**
     * The two Outlook kinds are distinct; profile stays null unless given.
     */
    enum class Kind { THUNDERBIRD, OUTLOOK_CLASSIC, OUTLOOK_NEW }
}
