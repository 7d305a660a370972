package com.zaldera.mail.ui.settings

import org.jetbrains.compose.resources.StringResource

/** Credit entry with copyright and licence details. */
internal data class Credit(
    val name: String,
    val what: StringResource,
    val copyright: String,
    val licenseName: String,
    val license: String,
    val url: String,
)
