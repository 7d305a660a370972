/*
 * Gives a draft's string identifier a distinct type, keeping it apart from other string
 * identifiers.
 */
package com.zaldera.mail.core.model

@JvmInline
value class DraftId(val value: String)
