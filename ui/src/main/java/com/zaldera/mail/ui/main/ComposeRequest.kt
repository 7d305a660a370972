/*
 * Describes how to open a composer. Only mode and source are required; the rest default to false,
 * null or empty.
 */
package com.zaldera.mail.ui.main

import androidx.compose.runtime.Immutable
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.MessageId

@Immutable
data class ComposeRequest(
    val mode: ComposeMode,
    val source: ConversationId?,
    val inWindow: Boolean = false,
    val prefill: ComposePrefill? = null,
    val message: MessageId? = null,
    val to: List<Address> = emptyList(),
    val draft: Draft? = null
)
