/*
 * Serializable record pairing a nullable home value with a list of stored templates.
 */
package com.zaldera.mail.core.pro

import kotlinx.serialization.Serializable

@Serializable
data class TemplatesState(
    val home: String? = null,
    val items: List<StoredTemplate> = emptyList(),
)
