/*
 * Cancels a scheduled send, then opens the composer in edit-draft mode on either the draft that
 * cancel returns or one rebuilt from the scheduled item.
 */
package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.ui.main.ComposeRequest
import com.zaldera.mail.ui.main.ReadingPaneHost

/** Cancel a scheduled send and reopen the email in the composer to edit it. */
internal suspend fun cancelScheduledAndEditDraft(
    pro: ProServices,
    item: ScheduledItem,
    services: MailServices,
    host: ReadingPaneHost,
) {
    // When cancel yields null, a draft is rebuilt from the item's recipients, subject and preview,
    // using its account's default identity. If the account is not found, restored stays null.
    val restored = pro.schedule.cancel(item.id)
        ?: services.accounts.account(item.accountId)?.let { account ->
            Draft(
                accountId = account.id,
                identityId = account.defaultIdentity.id,
                to = item.to,
                subject = item.subject,
                bodyHtml = "<p>${item.preview}</p>",
            )
        }
    // Without a draft, the composer is not opened and nothing is shown.
    if (restored != null) {
        host.openCompose(ComposeRequest(mode = ComposeMode.EDIT_DRAFT, null, draft = restored))
    }
}
