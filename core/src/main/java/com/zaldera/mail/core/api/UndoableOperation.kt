package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.OperationId
import java.time.Instant

/** A mail operation that can be undone, with the time it was created. */
public data class UndoableOperation(
    val id: OperationId,
    val operation: MailOperation,
    val createdAt: Instant,
)
