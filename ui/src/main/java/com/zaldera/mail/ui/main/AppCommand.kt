package com.zaldera.mail.ui.main

import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId

/** A request for the main UI to act on. */
sealed interface AppCommand {
    data class OpenMessage(val messageId: MessageId) : AppCommand
    data class Compose(val prefill: ComposePrefill) : AppCommand

    /** Open the add-account flow. */
    data object AddAccount : AppCommand

    data object ImportThunderbird : AppCommand

    /**
     * Names several accounts and has no single account of its own.
     */
    data class FixAccounts(val accountIds: List<AccountId>) : AppCommand
}
