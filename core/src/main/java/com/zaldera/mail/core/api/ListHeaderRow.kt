package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.MessageId

/** Parsed list headers for one message, as written by [ListHeaderStore.putListHeaders]. */
data class ListHeaderRow(
    val messageId: MessageId,
    val isList: Boolean,
    val listId: String? = null,
    val listUnsubscribe: String? = null,
    val oneClick: Boolean = false,
)
