package com.zaldera.mail.ui.settings

/** Credit entry with copyright and licence details. */
internal data class Credit(
    val name: String,
    val what: String,
    val copyright: String,
    val licenseName: String,
    val license: String,
    val url: String,
)
