/*
 * Builds a SetTab operation for the ids and tab, last argument false.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageId

fun moveToTabOperation(ids: List<MessageId>, tab: InboxTab) = MailOperation.SetTab(ids, tab, false)
