package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.OperationId

/** One entry in the mutation queue: the operation to run, how often it has already been
 *  tried, and the last error if it has failed. */
data class PendingOperation(
    val id: OperationId,
    val operation: MailOperation,
    val attempts: Int,
    val lastError: MailError?,
)
