package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.cp_send_failed
import com.zaldera.mail.ui.resources.rd_unsub_sent
import org.jetbrains.compose.resources.getString

// Unsubscribe: a web target is opened in the browser; otherwise the unsubscribe request is sent
// and its outcome is reported in a toast.
internal suspend fun unsubscribeOrBrowse(
    web: Boolean,
    target: String,
    services: MailServices,
    m: MessageSummary,
    host: ReadingPaneHost,
) {
    if (web) {
        // The browser path sends nothing and shows no toast.
        SystemActions.browse(target)
    } else {
        // Any exception from the send becomes a failure toast instead of reaching the caller.
        runCatching {
            sendUnsubscribe(services, m, target)
        }
            .onSuccess { host.showToast(getString(Res.string.rd_unsub_sent)) }
            .onFailure { e -> host.showToast(getString(Res.string.cp_send_failed, e.message ?: "")) }
    }
}
