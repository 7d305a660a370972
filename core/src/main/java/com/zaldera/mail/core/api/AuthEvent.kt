/*
 * A sealed set of auth events whose only case names an account that must sign in again.
 */
package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId

sealed interface AuthEvent {
    data class ReauthRequired(val accountId: AccountId) : AuthEvent
}
