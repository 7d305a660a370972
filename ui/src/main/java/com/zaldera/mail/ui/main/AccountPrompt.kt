package com.zaldera.mail.ui.main

import androidx.compose.runtime.Immutable
import com.zaldera.mail.core.model.AccountId

/**
 * A modal the app wants the user to act on for one account.
 */
@Immutable
sealed interface AccountPrompt {
    /**
     * Every prompt names one account.
     */
    val accountId: AccountId

    data class Reauth(override val accountId: AccountId, val autoStart: Boolean = false) : AccountPrompt

    data class Remove(override val accountId: AccountId) : AccountPrompt

    /**
     * Carries a list of accounts beside the single accountId.
     */
    data class Fix(override val accountId: AccountId, val ids: List<AccountId>) : AccountPrompt
}
