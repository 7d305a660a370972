package com.zaldera.mail.core.api

import java.nio.file.Path

/**
 * A Thunderbird profile.
 *
 * @property name profile display name.
 * @property path path to the profile directory.
 * @property isDefault whether this is the default profile.
 * @property hasMasterPassword whether a master password is configured.
 */
public data class ThunderbirdProfile(
    val name: String,
    val path: Path,
    val isDefault: Boolean,
    val hasMasterPassword: Boolean,
)
