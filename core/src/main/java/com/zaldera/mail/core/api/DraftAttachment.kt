/*
 * Holds one draft attachment's metadata, which may reference a local file path or a part of an
 * existing message.
 */
package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.MessageId
import java.nio.file.Path

/**
 * All reference fields default to null, and nothing in this class requires any of them to be set.
 */
data class DraftAttachment(
    val fileName: String,
    val mimeType: String,
    val size: Long,
    val path: Path? = null,
    val fromMessage: MessageId? = null,
    val partId: String? = null,
    val inlineContentId: String? = null,
)
