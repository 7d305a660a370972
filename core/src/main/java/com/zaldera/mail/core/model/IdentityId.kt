/*
 * Gives identity keys their own type, separate from FolderId despite sharing String.
 */
package com.zaldera.mail.core.model

@JvmInline
value class IdentityId(val value: String)
