/*
 * Wraps an attachment's id string in its own type; toString returns the bare string.
 */
package com.zaldera.mail.core.model

@JvmInline
value class AttachmentId(val value: String) {
    override fun toString(): String = value
}
