package com.zaldera.mail.ui.calm

import androidx.compose.runtime.MutableState
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.MessageSummary

/**
 * Prepare a reply draft for the incoming message; the draft is set to null
 * when preparing fails.
 */
internal suspend fun rowReplyPrepareDraft(
    services: MailServices,
    incoming: MessageSummary,
    draftState: MutableState<Draft?>,
) {
    // Any failure from prepare overwrites an earlier draft with null rather than leaving the
    // previous value in place.
    draftState.value = runCatching {
        services.sender.prepare(ComposeMode.REPLY, incoming.id)
    }.getOrNull()
}
