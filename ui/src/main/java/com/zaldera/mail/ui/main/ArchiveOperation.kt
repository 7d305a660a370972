/*
 * Wraps the given message ids unchanged in an Archive operation.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.model.MessageId

fun archiveOperation(ids: List<MessageId>) = MailOperation.Archive(ids)
