/*
 * Bundles a message summary with its threading headers as the input to upsertMessages.
 */
package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.MessageSummary

data class MessageRecord(val summary: MessageSummary, val threading: ThreadingHeaders)
