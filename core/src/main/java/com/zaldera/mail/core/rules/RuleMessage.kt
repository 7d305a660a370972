package com.zaldera.mail.core.rules

import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageSummary

/** One message as a rule sees it: overview metadata plus envelope context. */
data class RuleMessage(
    val summary: MessageSummary,
    val account: String,
    val folderPath: String,
    val folderRole: FolderRole,
    /** Full headers, name → values; null when not loaded. */
    val headers: Map<String, List<String>>? = null,
    /** Body text; null when not loaded. */
    val body: String? = null,
    /** Whether the sender is in the address book; null when not resolved. */
    val senderKnown: Boolean? = null,
)
