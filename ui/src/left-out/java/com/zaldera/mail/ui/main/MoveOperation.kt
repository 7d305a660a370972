/*
 * Builds a Move operation for these message ids and target, third argument null.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.model.MessageId

fun moveOperation(ids: List<MessageId>, target: String) = MailOperation.Move(ids, target, null)
