package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AttachmentId

import java.io.InputStream
import java.nio.file.Path

/**
 * Local storage for attachment files.
 */
interface AttachmentFiles {
    /** Stores [data] for [id]; returns the file's path. */
    suspend fun saveAttachment(id: AttachmentId, data: InputStream): Path

    /** The local file for [id]. */
    suspend fun attachmentFile(id: AttachmentId): Path?
}
