/*
 * Serializable record of an attachment's name, MIME type and size, with four optional fields.
 */
package com.zaldera.mail.core.send

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization sets any of the four nullable fields that are absent to
 * null.
 */
@Serializable
data class StoredAttachment(
    val fileName: String,
    val mimeType: String,
    val size: Long,
    val path: String? = null,
    val fromMessage: String? = null,
    val partId: String? = null,
    val inlineContentId: String? = null,
)
