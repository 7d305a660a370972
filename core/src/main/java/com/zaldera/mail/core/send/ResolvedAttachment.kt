package com.zaldera.mail.core.send

import java.io.File

/** An attachment resolved to a file, with its name and MIME type. */
data class ResolvedAttachment(
    val file: File,
    val fileName: String,
    val mimeType: String,
    /** Content-ID for inline parts; null for ordinary files. */
    val contentId: String? = null,
)
