/*
 * Wraps a conversation's string identifier in its own type, so other string IDs cannot be passed
 * in its place.
 */
package com.zaldera.mail.core.model

@JvmInline
value class ConversationId(val value: String)
