/*
 * Holds each unsubscribe outcome, a count of what was moved, and the operation ids used to undo
 * it.
 */
package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.OperationId

data class BulkUnsubscribeResult(val outcomes: List<UnsubscribeOutcome>, val moved: Int, val undo: List<OperationId>)
