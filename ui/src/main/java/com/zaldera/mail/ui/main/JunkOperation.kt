/*
 * Builds a SetJunk operation for the given ids with its flag true.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.model.MessageId

fun junkOperation(ids: List<MessageId>) = MailOperation.SetJunk(ids, true)
