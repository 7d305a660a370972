/*
 * Gives folder keys their own type while holding just a String value.
 */
package com.zaldera.mail.core.model

@JvmInline
value class FolderId(val value: String)
