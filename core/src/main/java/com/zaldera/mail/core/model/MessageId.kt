/*
 * Wraps a message's string id in its own type, apart from plain strings.
 */
package com.zaldera.mail.core.model

@JvmInline value class MessageId(val value: String)
