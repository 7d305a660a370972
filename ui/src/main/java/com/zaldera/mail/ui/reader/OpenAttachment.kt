/*
 * Fetches the attachment's file via file() and opens it with SystemActions, doing nothing when
 * none is returned.
 */
package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Attachment

internal suspend fun openAttachment(a: Attachment, services: MailServices, callbacks: MessageCardCallbacks) {
    val path = file(services, callbacks, a) ?: return
    SystemActions.open(path)
}
