/*
 * Sanitizing settings; by default remote images are disallowed and link cleaning is off.
 */
package com.zaldera.mail.core.api

data class SanitizeOptions(
    val allowRemoteImages: Boolean = false,
    val inlineContentIds: Set<String> = emptySet(),
    val cleanLinks: Boolean = false,
)
