package com.zaldera.mail.render

/** Bytes + MIME type for an inline (`cid:`) resource. */
public class InlinePart(
    public val mimeType: String,
    public val bytes: ByteArray,
)
